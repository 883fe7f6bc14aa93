package com.garbeno.mate_client.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.garbeno.mate_client.startWorkManager
import com.garbeno.mate_client.todo
import com.garbeno.mate_client.waitUntil
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FirestoreUpdateWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = FirebaseFirestore.getInstance()
    private val userId = UUID.randomUUID().toString()

    init {
        // WorkManager is set up in the constructor because WorkManager.getInstance throws until it
        // has been initialised.
        startWorkManager(context)
    }

    /** Stores [a, b, c] locally and in Firestore, checks b from the watch and returns the stored order. */
    private fun checkB(disableSorting: Boolean): List<String> {
        store.collection("UserData").document(userId)
            .set(mapOf("appSettings" to mapOf("disableSortingTodoItemsAsCompletion" to disableSorting)))
        val items = listOf("a", "b", "c").mapIndexed { i, id -> todo(id, id, null, false, i.toDouble()) }
        // Each Firestore document is named userId-id and starts with isDone false.
        items.forEach { store.collection("TodoItem").document("$userId-${it["id"]}").set(mapOf("isDone" to false)) }
        // Adding the pair replaces the map's id, so the local items use the same prefixed ids as
        // the Firestore documents.
        SharedPrefsUtil.saveWidgetTodoItems(hashMapOf("allTodoItems" to items.map { it + ("id" to "$userId-${it["id"]}") }))

        TodoMateAppWidgetRepository.updateIsDone(context, userId, "$userId-b", true)

        val todoItemB = store.collection("TodoItem").document("$userId-b")
        // The Firestore write is asynchronous, so the test polls the document until isDone reads
        // true before checking local state.
        waitUntil { todoItemB.get().result.data!!["isDone"] == true }
        @Suppress("UNCHECKED_CAST")
        val stored = Gson().fromJson(SharedPrefsUtil.getTodoItemJson(), Map::class.java)["allTodoItems"] as List<Map<String, Any>>
        assertEquals(true, stored.single { it["id"] == "$userId-b" }["isDone"])
        // The rows reload from the stored items: b is done there too.
        assertEquals(true, TodoMateAppWidgetRepository.listRowItemEvent.value.single { it.id == "$userId-b" }.isDone)
        // The prefix is removed so the callers can compare plain ids.
        return stored.map { (it["id"] as String).removePrefix("$userId-") }
    }

    @Test
    fun aCheckedItemIsSavedInFirestoreAndMovesToTheEndLocally() {
        // With sorting on, the ticked b moves behind c: [a, b, c] becomes [a, c, b].
        assertEquals(listOf("a", "c", "b"), checkB(disableSorting = false))
    }

    @Test
    fun aCheckedItemKeepsItsPlaceWhenSortingIsDisabled() {
        // With sorting disabled, the ticked b keeps its place.
        assertEquals(listOf("a", "b", "c"), checkB(disableSorting = true))
    }

    @Test
    fun workWithoutAUserFailsAndAFailedUpdateIsRetried() {
        // The input has no userId, so the run ends FAILED and is not retried.
        val request = OneTimeWorkRequest.Builder(FirestoreUpdateWorker::class.java)
            .setInputData(workDataOf("todoItemId" to "b", "isDone" to true)).build()
        WorkManager.getInstance(context).enqueue(request)
        waitUntil { WorkManager.getInstance(context).getWorkInfoById(request.id).get()?.state == WorkInfo.State.FAILED }

        // The to-do has no document in Firestore, so its update fails.
        SharedPrefsUtil.saveWidgetTodoItems(hashMapOf("allTodoItems" to listOf(todo("$userId-x", "x", null, false, 1.0))))
        val missing = OneTimeWorkRequest.Builder(FirestoreUpdateWorker::class.java)
            .setInputData(workDataOf("userId" to userId, "todoItemId" to "$userId-x", "isDone" to true)).build()
        WorkManager.getInstance(context).enqueue(missing)
        // The wait passes once the first attempt has failed and the work is ENQUEUED again with
        // runAttemptCount 1, meaning a retry is pending rather than a final failure.
        waitUntil {
            WorkManager.getInstance(context).getWorkInfoById(missing.id).get()
                ?.let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } == true
        }
    }
}

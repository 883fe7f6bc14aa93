package com.garbeno.mate_client.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * This class is responsible for updating the data in the firestore.
 *
 * @property context The context.
 * @param params The parameters of the work request.
 */
class FirestoreUpdateWorker(
    val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    // The firestore instance.
    private lateinit var firestore: FirebaseFirestore

    /**
     * This method initializes the firestore instance.
     */
    private fun initFirestore() {
        // getInstance throws when no default app exists yet, so the app is initialized only in
        // that case.
        val firestoreApp: kotlin.Result<FirebaseApp> =
            runCatching {
                FirebaseApp.getInstance()
            }
        if (firestoreApp.exceptionOrNull() != null) {
            FirebaseApp.initializeApp(context)
        }
        firestore = Firebase.firestore
    }

    /**
     * This method updates the isDone value of the todoItem in the firestore.
     * It also updates the local data to keep it in sync with the firestore data.
     *
     * @param userId The id of the user.
     * @param todoItemId The id of the todoItem.
     * @param isDone The new value of the isDone property of the todoItem.
     * @return The result of the update, a failure if reading the user, a cast or the update failed.
     */
    private suspend fun updateIsDone(
        userId: String,
        todoItemId: String,
        isDone: Boolean
    ): kotlin.Result<Void?> =
        withContext(Dispatchers.IO) {
            runCatching {
                val user = firestore
                    .collection("UserData")
                    .document(userId)
                    .get()
                    .await()
                // A missing user document or missing appSettings leaves sorting enabled, because
                // the flag defaults to false.
                val setting = user.data
                    ?.get("appSettings") as Map<*, *>?
                val disableSortingTodoItemsAsCompletion =
                    setting?.get("disableSortingTodoItemsAsCompletion") as Boolean? ?: false

                // Update the local data to keep it in sync with the firestore data.
                updateLocalIsDone(todoItemId, isDone, disableSortingTodoItemsAsCompletion)

                // Updates the isDone value of the todoItem.
                firestore
                    .collection("TodoItem")
                    .document(todoItemId)
                    .update("isDone", isDone)
                    .await()
            }
        }


    /**
     * This method updates the isDone value of the todoItem in the local storage.
     * It also moves the todoItem to the end of the list if it is completed and the disableSortingTodoItemsAsCompletion property of the app setting is false.
     *
     * @param todoItemId The id of the todoItem.
     * @param isDone The new value of the isDone property of the todoItem.
     * @param disableSortingTodoItemsAsCompletion Whether moving completed todoItems to the end of the list is disabled.
     */
    private fun updateLocalIsDone(
        todoItemId: String,
        isDone: Boolean,
        disableSortingTodoItemsAsCompletion: Boolean
    ) {
        val todoItemJson = SharedPrefsUtil.getTodoItemJson()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        val todoItemMap = Gson().fromJson<MutableMap<String, Any>>(todoItemJson, type)
        // If the stored JSON has no allTodoItems list, nothing is written back to local storage.
        val allTodoItems: MutableList<MutableMap<String, Any>> =
            todoItemMap["allTodoItems"] as? MutableList<MutableMap<String, Any>> ?: return
        // An unknown id gives -1, and the list is then stored back unchanged.
        val index = allTodoItems.indexOfFirst { it["id"] == todoItemId }
        if (index != -1) {
            allTodoItems[index]["isDone"] = isDone
            if (!disableSortingTodoItemsAsCompletion && isDone) {
                // A completed item is moved to the end while the others keep their order, so [a,
                // b, c] with b done becomes [a, c, b]; unchecking an item leaves it where it is.
                allTodoItems.add(allTodoItems.removeAt(index))
            }
        }
        todoItemMap["allTodoItems"] = allTodoItems
        TodoMateAppWidgetRepository.storeWidgetTodoItems(todoItemMap)
        TodoMateAppWidgetRepository.loadWidgetTodoItems()
    }

    /**
     * This method is invoked to do the work.
     *
     * @return The result of the work.
     */
    override suspend fun doWork(): Result {
        // initFirestore runs on the main thread before any Firestore call in this worker.
        withContext(Dispatchers.Main) {
            initFirestore()
        }

        // Both ids are required, but a missing isDone falls back to false.
        val userId = inputData.getString("userId") ?: return Result.failure()
        val todoItemId = inputData.getString("todoItemId") ?: return Result.failure()
        val isDone = inputData.getBoolean("isDone",false)

        // Success is returned once the update is written; a failed update is retried.
        return if (updateIsDone(userId, todoItemId,isDone).isSuccess) Result.success() else Result.retry()
    }
}

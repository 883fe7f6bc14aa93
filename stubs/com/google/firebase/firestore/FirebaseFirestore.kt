// Stand-in for Cloud Firestore (firebase-firestore is not served here): a small in-memory document
// store, one per process, with collections of documents that can be read, set and updated field by
// field. Updating a missing document fails, as in Firestore. Tasks are the real ones.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    private val collections = ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String) =
        CollectionReference(collections.getOrPut(collectionPath) { ConcurrentHashMap() })

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()

class CollectionReference internal constructor(private val documents: MutableMap<String, Map<String, Any?>>) {
    fun document(documentPath: String) = DocumentReference(documents, documentPath)
}

class DocumentReference internal constructor(
    private val documents: MutableMap<String, Map<String, Any?>>,
    val id: String,
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(documents[id]))

    fun set(data: Map<String, Any?>): Task<Void?> {
        documents[id] = HashMap(data)
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void?> {
        val document = documents[id]
            ?: return Tasks.forException(IllegalStateException("NOT_FOUND: no document to update: $id"))
        documents[id] = document + (field to value)
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val data: Map<String, Any?>?)

/*
 * Stands in for the Firestore client and its service, which no registry here serves: one
 * in-memory document store for the whole process, with only the members this app calls. set
 * stores a copy of the given map as the document, replacing the old one, then hands a snapshot of
 * it to every listener of that document; a new listener first gets the current snapshot, whose
 * exists() is false before any set. Snapshots are handed over on the main thread: at once when
 * the caller is on it, else posted there. remove() on a registration ends its delivery.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any>>()
    private val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    @Synchronized
    internal fun write(path: String, data: Map<String, Any>) {
        documents[path] = HashMap(data)
        listeners[path]?.toList()?.forEach { deliver(path, it) }
    }

    @Synchronized
    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registered = listeners.getOrPut(path) { mutableListOf() }
        registered.add(listener)
        deliver(path, listener)
        return ListenerRegistration { synchronized(this) { registered.remove(listener) } }
    }

    private fun deliver(path: String, listener: EventListener<DocumentSnapshot>) {
        val snapshot = DocumentSnapshot(documents[path])
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onEvent(snapshot, null)
        } else {
            Handler(Looper.getMainLooper()).post {
                if (synchronized(this) { listeners[path]?.contains(listener) == true }) listener.onEvent(snapshot, null)
            }
        }
    }

    companion object {
        internal val instance = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    @Suppress("UNCHECKED_CAST")
    fun set(data: Any): Task<Void?> {
        db.write(path, data as Map<String, Any>)
        return Task(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen(path, listener)
}

class DocumentSnapshot internal constructor(val data: Map<String, Any>?) {
    fun exists() = data != null
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

/*
 * Stand-in for the Play services task that the Firestore client returns from a write. The
 * in-memory Firestore stand-in finishes each write before it returns its task, and such a write
 * does not fail, so success listeners run at once and failure listeners never do.
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        listener.onSuccess(result)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = this
}

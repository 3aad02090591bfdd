/*
 * Stand-in for the Firestore client's Kotlin extension: Firebase.firestore gives the one
 * in-memory database of the process (see com.google.firebase.firestore.FirebaseFirestore).
 */
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.instance

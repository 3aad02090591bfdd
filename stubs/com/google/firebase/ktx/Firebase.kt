/*
 * Stand-in for the Firebase client's entry point, which no registry here serves: the object that
 * the Firestore stand-in in com.google.firebase.firestore hangs its extension property on.
 */
package com.google.firebase.ktx

object Firebase

// Replacement of the Firebase Realtime Database, in memory: the listener interfaces and GenericTypeIndicator
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    /**
     * Tree never calls onChildMoved.
     */
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

/** Subclassed (anonymously) to name the type that getValue(GenericTypeIndicator) returns. */
abstract class GenericTypeIndicator<T>

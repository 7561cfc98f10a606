// Replacement of the Firebase Realtime Database, in memory: DatabaseReference, a path in the tree that is read and written
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(path: List<String>) : Query(path, QuerySpec()) {

    /** A slash-separated path below this one; empty segments are skipped, so child("") is this node. */
    fun child(pathString: String): DatabaseReference = DatabaseReference(path + Tree.segments(pathString))

    /** Replaces the node: a Map becomes children, a List children 0..n-1, null removes it. */
    fun setValue(value: Any?): Task<Void> {
        Tree.write(path, value)
        // Already complete; Firebase completes it once the server has the write.
        return Tasks.forResult(null)
    }

    fun setValue(value: Any?, listener: CompletionListener?) = setValue(value, null, listener)

    /** The priority is not kept: queries here order by key or by a child. */
    fun setValue(value: Any?, priority: Any?, listener: CompletionListener?) {
        Tree.write(path, value)
        if (listener != null) Tree.post { listener.onComplete(null, this) }
    }

    fun removeValue(): Task<Void> = setValue(null)

    override fun toString() = "DatabaseReference(/${path.joinToString("/")})"

    interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }
}

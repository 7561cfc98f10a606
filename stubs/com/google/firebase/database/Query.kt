// Replacement of the Firebase Realtime Database, in memory: Query, a node's children ordered, bounded and limited as the service does
package com.google.firebase.database

open class Query internal constructor(internal val path: List<String>, internal val spec: QuerySpec) {

    /**
     * Each order or limit call replaces the last; Firebase throws when either is set twice.
     */
    fun orderByChild(path: String): Query = Query(this.path, spec.copy(orderBy = Tree.segments(path)))

    fun orderByKey(): Query = Query(path, spec.copy(orderBy = null))

    fun limitToFirst(limit: Int): Query = Query(path, spec.copy(first = limit, last = null))

    fun limitToLast(limit: Int): Query = Query(path, spec.copy(last = limit, first = null))

    fun startAt(value: String): Query = Query(path, spec.copy(start = Bound(value, null, true)))

    fun endAt(value: String): Query = Query(path, spec.copy(end = Bound(value, null, true)))

    fun startAfter(value: String): Query = Query(path, spec.copy(start = Bound(value, null, false)))

    fun endBefore(value: Double, key: String): Query = Query(path, spec.copy(end = Bound(value, key, false)))

    /** Called now and after every write that changes what the query holds. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Tree.listen(this, listener)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = Tree.readOnce(this, listener)

    /** onChildAdded for each child in the window now, then added/changed/removed as writes change the window. */
    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        Tree.listen(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = Tree.unlisten(path, listener)

    fun removeEventListener(listener: ChildEventListener) = Tree.unlisten(path, listener)
}

/** orderBy: the child path whose value orders the children; null orders by key. */
internal data class QuerySpec(
    val orderBy: List<String>? = null,
    val start: Bound? = null,
    val end: Bound? = null,
    val first: Int? = null,
    val last: Int? = null,
)

/** A range end: the ordering value, the key that breaks a tie (null: none), and whether the end itself is inside. */
internal data class Bound(val value: Any?, val key: String?, val inclusive: Boolean)

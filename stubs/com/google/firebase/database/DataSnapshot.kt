// Replacement of the Firebase Realtime Database, in memory: DataSnapshot, an unchanging copy of a node (or of a query's window)
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    /** The node as Java values: Map (HashMap), List (keys 0..n-1), String, Boolean, Long or Double; null if missing. */
    val value: Any?
        get() = Tree.toJava(node)

    /** getValue() as Kotlin callers write it; Java callers reach the getter of [value]. */
    @JvmName("getValueCall")
    fun getValue(): Any? = value

    /**
     * Only casts; Firebase converts to the indicated type, classes included.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: GenericTypeIndicator<T>): T? = value as T?

    fun child(path: String): DataSnapshot {
        val segments = Tree.segments(path)
        return DataSnapshot(segments.lastOrNull() ?: key, Tree.at(node, segments))
    }

    fun hasChild(path: String): Boolean = child(path).exists()

    fun exists(): Boolean = node != null

    /** In the query's order (key order for a plain reference). */
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    val childrenCount: Long
        get() = ((node as? Map<*, *>)?.size ?: 0).toLong()

    override fun toString() = "DataSnapshot { key = $key, value = $value }"
}

// Replacement of the Firebase Realtime Database, in memory: the tree of values, its listeners, and their events on the main Looper
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.TreeMap

/**
 * Nodes are leaves (String, Boolean, Long, Double) or non-empty maps sorted by key; a stored map is
 * never changed afterwards (a write copies the maps along its path), so snapshots share them.
 */
internal object Tree {
    private var root: Any? = null
    private val listeners = mutableListOf<Registration>()
    private val failing = mutableListOf<List<String>>()

    private class Registration(val query: Query, val listener: Any) {
        var last: Any? = null
        var active = true
    }

    init {
        reloadSeed()
    }

    @Synchronized
    fun clear() {
        root = null
        listeners.forEach { it.active = false }
        listeners.clear()
        failing.clear()
    }

    @Synchronized
    fun reloadSeed() {
        clear()
        val seed = checkNotNull(Tree::class.java.classLoader!!.getResourceAsStream("firebase-seed.json")) {
            "firebase-seed.json is not on the classpath"
        }
        root = normalize(parseJson(seed.bufferedReader().use { it.readText() }))
    }

    @Synchronized
    fun failReads(paths: List<List<String>>) {
        failing.addAll(paths)
    }

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    // ---- values

    fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

    fun at(node: Any?, path: List<String>): Any? =
        path.fold(node) { n, segment -> (n as? Map<*, *>)?.get(segment) ?: return null }

    fun parseJson(json: String): Any? = fromJson(JSONTokener(json).nextValue())

    private fun fromJson(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        else -> v
    }

    /** What a write stores: Int/Long as Long, a whole Float/Double as Long, a List as children 0..n-1. */
    private fun normalize(v: Any?): Any? = when (v) {
        // Any type not listed is refused here with a DatabaseException. Firebase instead turns a
        // custom object's public fields and getters into children.
        null, is String, is Boolean -> v
        is Int, is Long, is Short, is Byte -> (v as Number).toLong()
        is Float, is Double -> (v as Number).toDouble().let { d ->
            if (d % 1.0 == 0.0 && d >= Long.MIN_VALUE.toDouble() && d <= Long.MAX_VALUE.toDouble()) d.toLong() else d
        }
        is Map<*, *> -> children(v.entries.map { it.key.toString() to it.value })
        is List<*> -> children(v.mapIndexed { i, x -> i.toString() to x })
        is Array<*> -> normalize(v.toList())
        else -> throw DatabaseException("Can't store a ${v.javaClass.name}")
    }

    private fun children(entries: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>(KEY_ORDER)
        for ((k, x) in entries) normalize(x)?.let { map[k] = it }
        return map.takeIf { it.isNotEmpty() }
    }

    /** What a read gives: maps as HashMap, or as List when the keys are 0..n-1. */
    fun toJava(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        // A read gives a List here only when the keys are exactly 0..n-1. Firebase also gives a
        // List when all keys are integers and more than half of those from 0 to the largest are
        // present, and it fills the gaps with null.
        if ((0 until node.size).all { node.containsKey(it.toString()) }) {
            return ArrayList((0 until node.size).map { toJava(node[it.toString()]) })
        }
        return HashMap<String, Any?>().apply { node.forEach { (k, v) -> put(k as String, toJava(v)) } }
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    private val KEY_ORDER = Comparator<String> { a, b ->
        val x = a.toIntOrNull()?.takeIf { it.toString() == a }
        val y = b.toIntOrNull()?.takeIf { it.toString() == b }
        when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    /** The service's order of values: missing < false < true < numbers < strings < maps. */
    private fun compareValues(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) {
            null -> 0
            false -> 1
            true -> 2
            is Number -> 3
            is String -> 4
            else -> 5
        }
        val r = rank(a).compareTo(rank(b))
        return when {
            r != 0 -> r
            a is Number -> a.toDouble().compareTo((b as Number).toDouble())
            a is String -> a.compareTo(b as String)
            else -> 0
        }
    }

    // ---- writes and queries

    @Synchronized
    fun write(path: List<String>, value: Any?) {
        root = put(root, path, 0, normalize(value))
        for (registration in listeners.toList()) deliver(registration)
    }

    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        val map = TreeMap<String, Any>(KEY_ORDER)
        if (node is Map<*, *>) @Suppress("UNCHECKED_CAST") map.putAll(node as Map<String, Any>)
        val child = put(map[path[i]], path, i + 1, value)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return map.takeIf { it.isNotEmpty() }
    }

    /** The node for a plain reference; for an ordered, bounded or limited query, its window of children in order. */
    private fun result(query: Query): Any? {
        val node = at(root, query.path)
        val spec = query.spec
        if (spec == QuerySpec()) return node
        if (node !is Map<*, *>) return null
        val by = spec.orderBy
        fun orderValue(key: String, child: Any?): Any? = if (by == null) key else at(child, by)
        fun compare(key: String, child: Any?, bound: Bound): Int {
            if (by == null) return KEY_ORDER.compare(key, bound.value as String)
            val c = compareValues(at(child, by), bound.value)
            return if (c != 0 || bound.key == null) c else KEY_ORDER.compare(key, bound.key)
        }
        var entries = node.entries.map { it.key as String to it.value }
            .sortedWith { (k1, v1), (k2, v2) ->
                val c = if (by == null) 0 else compareValues(orderValue(k1, v1), orderValue(k2, v2))
                if (c != 0) c else KEY_ORDER.compare(k1, k2)
            }
            .filter { (k, v) ->
                val start = spec.start?.let { compare(k, v, it) } ?: 1
                val end = spec.end?.let { compare(k, v, it) } ?: -1
                (start > 0 || start == 0 && spec.start!!.inclusive) && (end < 0 || end == 0 && spec.end!!.inclusive)
            }
        spec.first?.let { entries = entries.take(it) }
        spec.last?.let { entries = entries.takeLast(it) }
        return LinkedHashMap<String, Any?>().apply { entries.forEach { (k, v) -> put(k, v) } }.takeIf { it.isNotEmpty() }
    }

    private fun fails(path: List<String>) = failing.any { f -> f.size <= path.size && path.subList(0, f.size) == f }

    private fun error(query: Query) = DatabaseError("Read of /${query.path.joinToString("/")} failed")

    // ---- listeners

    @Synchronized
    fun readOnce(query: Query, listener: ValueEventListener) {
        if (fails(query.path)) {
            val error = error(query)
            post { listener.onCancelled(error) }
        } else {
            val snapshot = DataSnapshot(query.path.lastOrNull(), result(query))
            post { listener.onDataChange(snapshot) }
        }
    }

    @Synchronized
    fun listen(query: Query, listener: Any) {
        val registration = Registration(query, listener)
        listeners += registration
        deliver(registration, first = true)
    }

    @Synchronized
    fun unlisten(path: List<String>, listener: Any) {
        listeners.filter { it.listener === listener && it.query.path == path }.forEach {
            it.active = false
            listeners.remove(it)
        }
    }

    /** Posts what changed for one listener since its last events (or everything, the first time). */
    private fun deliver(registration: Registration, first: Boolean = false) {
        val query = registration.query
        if (fails(query.path)) {
            listeners.remove(registration)
            val error = error(query)
            postTo(registration) {
                registration.active = false
                when (val l = registration.listener) {
                    is ValueEventListener -> l.onCancelled(error)
                    is ChildEventListener -> l.onCancelled(error)
                }
            }
            return
        }
        val old = registration.last
        val new = result(query)
        if (!first && old == new) return
        registration.last = new
        when (val l = registration.listener) {
            is ValueEventListener -> {
                val snapshot = DataSnapshot(query.path.lastOrNull(), new)
                postTo(registration) { l.onDataChange(snapshot) }
            }
            is ChildEventListener -> {
                val before = old as? Map<*, *> ?: emptyMap<String, Any>()
                val after = new as? Map<*, *> ?: emptyMap<String, Any>()
                // onChildMoved is never posted here. Firebase sends it when a write moves a child
                // to another place in the query's order.
                for ((k, v) in before) if (k !in after) postTo(registration) { l.onChildRemoved(DataSnapshot(k as String, v)) }
                var previous: String? = null
                for ((k, v) in after) {
                    val key = k as String
                    val prev = previous
                    if (key !in before) postTo(registration) { l.onChildAdded(DataSnapshot(key, v), prev) }
                    else if (before[key] != v) postTo(registration) { l.onChildChanged(DataSnapshot(key, v), prev) }
                    previous = key
                }
            }
        }
    }

    /** Nothing reaches a listener after it was removed (or the tree cleared). */
    private fun postTo(registration: Registration, action: () -> Unit) = post { if (registration.active) action() }
}

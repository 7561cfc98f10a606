// Replacement of the Firebase Realtime Database, in memory: the database object, and the hooks tests use on its tree
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    companion object {
        // No getInstance() here; reached through Firebase.database.
        internal val instance = FirebaseDatabase()

        /** Test hook: an empty tree, no listeners, no failing reads. */
        @JvmStatic
        fun clear() = Tree.clear()

        /** Test hook: clear(), then the seed (stubs/firebase-seed.json) again, as at start. */
        @JvmStatic
        fun reloadSeed() = Tree.reloadSeed()

        /** Test hook: writes JSON text (object, array or plain value) at a slash-separated path. */
        @JvmStatic
        fun loadJson(path: String, json: String) = Tree.write(Tree.segments(path), Tree.parseJson(json))

        /** Test hook: from now until clear()/reloadSeed(), reads at or below each path ("" = all) end in onCancelled. */
        @JvmStatic
        fun failReads(vararg paths: String) = Tree.failReads(paths.map { Tree.segments(it) })
    }
}

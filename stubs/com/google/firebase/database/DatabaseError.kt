// Replacement of the Firebase Realtime Database, in memory: DatabaseError (a failed read) and DatabaseException
package com.google.firebase.database

/**
 * Has only a message; no code or details.
 */
class DatabaseError internal constructor(val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)

    override fun toString() = "DatabaseError: $message"

    companion object {
        @JvmStatic
        fun fromException(e: Throwable): DatabaseError = DatabaseError("Exception: ${e.message}")
    }
}

class DatabaseException(message: String) : RuntimeException(message)

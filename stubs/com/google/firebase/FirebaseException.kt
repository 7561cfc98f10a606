// Stand-in for Firebase's base exception: what the auth, storage and functions stand-ins fail with
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

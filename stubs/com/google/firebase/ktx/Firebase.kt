// Stand-in for the Firebase ktx entry point: the object that Firebase.database, .storage and .functions extend
package com.google.firebase.ktx

object Firebase

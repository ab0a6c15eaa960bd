// Stand-in for firebase-common's FirebaseException (not served by any registry here): the base of
// the Auth, Firestore and Storage stand-ins' errors.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

// Stand-in for the Firebase SDK member that this app calls; the served firebase-common has no such member.
package com.google.firebase

object FirebaseCommonRegistrar {
    /** Makes [value] safe to stand as a version in a space-separated "name/version" list. */
    fun safeValue(value: String): String = value.replace(' ', '_').replace('/', '_')
}

/*
 * Turns a user into a map keyed uid, email and displayName; a null user gives null.
 */
package mapping

import account.AccountUser

object UserMapper {
    fun toUserDetails(user: AccountUser?): Map<String, Any?>? =
        user?.let { mapOf("uid" to it.uid, "email" to it.email, "displayName" to it.displayName) }
}

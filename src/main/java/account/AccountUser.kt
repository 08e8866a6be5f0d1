// Plain stand-in for the user that the sign-in service hands over; the service itself is not rebuilt.
package account

/**
 * Only uid is required; email and display name may be null.
 */
class AccountUser(val uid: String, val email: String?, val displayName: String?)

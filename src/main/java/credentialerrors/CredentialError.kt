/*
 * Failures handed to sign-in requesters. The abstract base lets one callback take all four, and
 * each subclass names one kind of failure.
 */
package credentialerrors

abstract class CredentialError(message: String) : Exception(message)

class CanceledCredentialError(message: String) : CredentialError(message)

class InterruptedCredentialError(message: String) : CredentialError(message)

class NoCredentialError(message: String) : CredentialError(message)

class GenericCredentialError(message: String) : CredentialError(message)

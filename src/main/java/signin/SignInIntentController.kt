/*
 * Reuses the begin-sign-in controller and failure task for sign-in-intent requests.
 */
package signin

typealias SignInIntentController = credentials.BeginSignInController

typealias SignInIntentFailureTask = credentials.BeginSignInFailureTask

/*
 * Lets map code refer to the shared ResultBox as ResultHolder.
 */
package maps

typealias ResultHolder = results.ResultBox

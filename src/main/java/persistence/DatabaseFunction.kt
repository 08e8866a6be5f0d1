/*
 * Maps a nullable input to a non-null result; a lambda can implement it.
 */
package persistence

fun interface DatabaseFunction {
    fun apply(input: Any?): Any
}

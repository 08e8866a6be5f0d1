/*
 * The ordinal, from 0 to 2, is the value EventStore stores and queries.
 */
package transport

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }

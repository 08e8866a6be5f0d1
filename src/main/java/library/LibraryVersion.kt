/*
 * A data class, so equality compares the name, which may be null, and the version.
 */
package library

data class LibraryVersion(val name: String?, val version: String)

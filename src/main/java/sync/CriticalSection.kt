package sync

fun interface CriticalSection {
    fun execute2(): Any?
}

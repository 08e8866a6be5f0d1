package components

import runtime.Container

fun interface InstanceFactory {
    fun createInfo(n: Container): Any?
}

/*
 * Builds one instance from the Container; a lambda can implement it.
 */
package components

import runtime.Container

fun interface InstanceFactory {
    fun createInfo(container: Container): Any?
}

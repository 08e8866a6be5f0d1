/*
 * Describes a component by the factory that builds it from a Container.
 */
package components

class ComponentSpec(val factory: InstanceFactory)

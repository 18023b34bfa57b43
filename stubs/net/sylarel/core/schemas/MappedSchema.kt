// Stand-in for the platform library's net.sylarel.core.schemas (not served by any registry).
package net.sylarel.core.schemas

/** A named, versioned group of JPA entity classes. */
open class MappedSchema(schemaFamily: Class<*>, val version: Int, val mappedTypes: Iterable<Class<*>>) {
    val name: String = schemaFamily.name
}

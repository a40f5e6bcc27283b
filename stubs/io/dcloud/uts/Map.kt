// Stand-in for the framework runtime's Map (io.dcloud.uts), which no registry serves:
// built from an array of [key, value] pairs, looked up with get(key).
package io.dcloud.uts

open class Map<K, V>(entries: List<List<Any?>>? = null) {
    private val entries = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { this.entries[it[0] as K] = it[1] as V }
    }

    fun get(key: K): V? = entries[key]
}

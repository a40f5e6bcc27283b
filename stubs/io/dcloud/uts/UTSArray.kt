// Stand-in for the framework runtime's array (io.dcloud.uts), which no registry serves:
// UTSArray and _uA, the array of its arguments.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg elements: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(elements)
    return array
}

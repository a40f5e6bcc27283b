// Stand-in for the framework runtime's console (io.dcloud.uts), which no registry serves:
// prints its arguments, separated by spaces.
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

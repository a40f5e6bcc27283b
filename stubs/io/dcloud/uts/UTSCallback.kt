// Stand-in for the framework runtime's UTSCallback (io.dcloud.uts), which no registry serves:
// a callback that the JS side hands in.
package io.dcloud.uts

abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?)
}

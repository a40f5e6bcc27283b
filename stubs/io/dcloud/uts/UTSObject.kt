// Stand-in for the framework runtime's UTSObject (io.dcloud.uts), which no registry serves:
// the open base class of the module's options and results.
package io.dcloud.uts

open class UTSObject

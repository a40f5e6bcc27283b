// Plain stand-in for the framework runtime's UTSAndroid (io.dcloud.uts), its bridge to the app's
// Activity. The host hands the Activity in through `activity`.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager

object UTSAndroid {
    var activity: Activity? = null

    fun getUniActivity(): Activity? = activity

    /**
     * Asks the Activity for the permissions, then answers from what it reports: success(allGranted,
     * granted) when any is granted, else fail(false, denied).
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        context.requestPermissions(permissions.toTypedArray(), 0)
        val (granted, denied) = permissions.partition {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted.isNotEmpty()) success(denied.isEmpty(), _uA(*granted.toTypedArray()))
        else fail(false, _uA(*denied.toTypedArray()))
    }
}

package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject

/**
 * 停止录音参数（JS 端传入，回调为 UTSCallback）
 */
open class StopRecordOptionsJSONObject(
    /** 停止录音成功回调 */
    var success: UTSCallback? = null,
    /** 停止录音失败回调 */
    var fail: UTSCallback? = null,
    /** 停止录音完成回调（成功或失败都会调用） */
    var complete: UTSCallback? = null
) : UTSObject()

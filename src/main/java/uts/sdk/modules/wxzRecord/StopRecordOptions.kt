package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

/**
 * 停止录音参数
 */
open class StopRecordOptions(
    /** 停止录音成功回调 */
    var success: ((result: StopRecordResult) -> Unit)? = null,
    /** 停止录音失败回调 */
    var fail: ((error: RecordFail) -> Unit)? = null,
    /** 停止录音完成回调（成功或失败都会调用） */
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

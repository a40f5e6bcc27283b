package uts.sdk.modules.wxzRecord

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSObject

/**
 * 开始录音参数
 */
open class StartRecordOptions(
    /** 录音配置（可选） */
    var config: RecordConfig? = null,
    /** 录音帧数据回调，返回 ArrayBuffer（PCM数据）和分贝值 */
    var onFrame: ((arraybuffer: ArrayBuffer, decibel: Number) -> Unit)? = null,
    /** 录音开始成功回调 */
    var success: ((result: StartRecordResult) -> Unit)? = null,
    /** 录音开始失败回调 */
    var fail: ((error: RecordFail) -> Unit)? = null,
    /** 录音开始完成回调（成功或失败都会调用） */
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject

/**
 * 开始录音参数（JS 端传入，回调为 UTSCallback）
 */
open class StartRecordOptionsJSONObject(
    /** 录音配置（可选） */
    var config: RecordConfig? = null,
    /** 录音帧数据回调，参数为 ArrayBuffer（PCM数据）和分贝值 */
    var onFrame: UTSCallback? = null,
    /** 录音开始成功回调 */
    var success: UTSCallback? = null,
    /** 录音开始失败回调 */
    var fail: UTSCallback? = null,
    /** 录音开始完成回调（成功或失败都会调用） */
    var complete: UTSCallback? = null
) : UTSObject()

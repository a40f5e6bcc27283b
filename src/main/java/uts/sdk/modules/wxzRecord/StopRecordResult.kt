package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

/**
 * 停止录音结果
 */
open class StopRecordResult(
    /** 是否成功（未在录音时为 false） */
    var errMsg: Boolean,
    /** 录音时长（毫秒） */
    var duration: Number
) : UTSObject()

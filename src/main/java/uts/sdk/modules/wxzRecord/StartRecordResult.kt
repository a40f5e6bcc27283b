package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

/**
 * 开始录音结果
 */
open class StartRecordResult(
    /** 是否成功 */
    var errMsg: Boolean,
    /** 采样率 */
    var sampleRate: Number,
    /** 声道数 */
    var channels: Number,
    /** 采样位数 */
    var bitsPerSample: Number
) : UTSObject()

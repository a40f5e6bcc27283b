package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

/**
 * 录音配置
 */
open class RecordConfig(
    /** 采样率，默认 16000 */
    var sampleRate: Number? = null,
    /** 声道数，默认 1 */
    var channels: Number? = null,
    /** 采样位数，默认 16 */
    var bitsPerSample: Number? = null,
    /** 每帧采样数，默认 640 */
    var frameSize: Number? = null
) : UTSObject()

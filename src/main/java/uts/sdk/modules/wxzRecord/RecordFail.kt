package uts.sdk.modules.wxzRecord

/**
 * 录音错误
 */
interface RecordFail {
    /** 错误主题 */
    val errSubject: String
    /** 错误码 */
    val errCode: Number
    /** 错误信息 */
    val errMsg: String
}

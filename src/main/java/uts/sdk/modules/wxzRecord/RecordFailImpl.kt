/*
 * Wraps an error number as a RecordFail whose message comes from RecordErrors, or is empty when
 * none is found.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

/**
 * 录音错误：主题为 UniErrorSubject，错误信息取自 RecordErrors
 */
open class RecordFailImpl(errno: Number) : UTSObject(), RecordFail {
    override val errSubject: String = UniErrorSubject
    override val errCode: Number = errno
    override val errMsg: String = RecordErrors.get(errno) ?: ""
}

/*
 * Captures microphone PCM through Android's AudioRecord and delivers fixed-size frames, each with
 * a decibel level, to a callback. startRecord checks permission, stops any earlier session, maps
 * the config to a channel mask and encoding, builds the recorder and starts one background thread
 * that reads frames while isRecording stays true. The module-level variables are shared by
 * startRecord, that reader thread and stopRecord, so only one session exists at a time. stopRecord
 * clears the flag, waits up to a second for the thread, releases the recorder and reports the
 * elapsed milliseconds. The ByJs functions adapt JSON-style option objects to the typed options.
 */
package uts.sdk.modules.wxzRecord

import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.DataView
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.minus
import io.dcloud.uts.times
import io.dcloud.uts.div
import io.dcloud.uts.compareTo

import java.nio.ByteBuffer
import java.nio.ByteOrder

val UniErrorSubject = "wxz-record"

var audioRecord: AudioRecord? = null
var frameCallback: ((ArrayBuffer, Number) -> Unit)? = null
/**
 * Volatile so the reader thread sees stopRecord's write of false and leaves its loop; the reader
 * also sets it false itself on a read error.
 */
@Volatile var isRecording = false
var recordingThread: Thread? = null

/**
 * Error codes with their messages; startRecord and stopRecord pass 9010001 to 9010004 as errno.
 */
val RecordErrors: Map<Number, String> = Map(_uA(
    _uA(9010001, "录音权限被拒绝"),
    _uA(9010002, "录音初始化失败"),
    _uA(9010003, "录音启动失败"),
    _uA(9010004, "录音停止失败"),
    _uA(9010005, "录音过程中发生错误"),
    _uA(9010006, "参数错误")
))

/**
 * Set from Date.now() when recording starts; stopRecord subtracts it to get the duration in
 * milliseconds.
 */
var startTime: Number = 0
/**
 * Copied from the config at start, read once by the reader thread and reset to 0 by stopRecord.
 */
var recordFrameSize: Number = 0

/**
 * Returns true only if RECORD_AUDIO is already granted, and false when there is no activity.
 * Otherwise it starts an asynchronous request and returns false at once, so that startRecord call
 * fails with 9010001 even if the user then grants; a later call succeeds.
 */
fun checkPermission(): Boolean {
    val activity = UTSAndroid.getUniActivity() ?: return false
    if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        return true
    }
    val permissions = _uA(android.Manifest.permission.RECORD_AUDIO)
    UTSAndroid.requestSystemPermission(activity, permissions, { allRight, _ ->
        if (allRight) {
            console.log("录音权限申请成功")
        } else {
            console.log("录音权限申请被拒绝")
        }
    }, { _, _ ->
        console.log("录音权限申请失败或被拒绝")
    })
    return false
}

fun getChannelConfig(channels: Number): Number {
    return if (numberEquals(channels, 1)) {
        // Only channels decides the mask, and any count other than 1 means stereo.
        AudioFormat.CHANNEL_IN_MONO
    } else {
        AudioFormat.CHANNEL_IN_STEREO
    }
}

/**
 * Unsupported widths fall back to 16-bit, so 12 gives ENCODING_PCM_16BIT.
 */
fun getEncoding(bitsPerSample: Number): Number {
    return when {
        numberEquals(bitsPerSample, 8) -> AudioFormat.ENCODING_PCM_8BIT
        numberEquals(bitsPerSample, 16) -> AudioFormat.ENCODING_PCM_16BIT
        numberEquals(bitsPerSample, 24) -> AudioFormat.ENCODING_PCM_24BIT_PACKED
        numberEquals(bitsPerSample, 32) -> AudioFormat.ENCODING_PCM_32BIT
        else -> AudioFormat.ENCODING_PCM_16BIT
    }
}

/**
 * Returns the level in decibels relative to full scale: the RMS of the normalized samples, then
 * 20·log10(rms). Example: 16-bit samples all equal to 16384 give 0.5 each, rms 0.5, about -6.02.
 * An empty buffer, pure silence or any thrown error gives negative infinity.
 */
fun calculateDecibel(arrayBuffer: ArrayBuffer, bitsPerSample: Number = 16): Number {
    try {
        val dataView = DataView(arrayBuffer)
        // Samples are as wide as the encoding getEncoding picks: 8, 24 or 32 bits, else 16.
        val bytesPerSample = when {
            numberEquals(bitsPerSample, 8) -> 1
            numberEquals(bitsPerSample, 24) -> 3
            numberEquals(bitsPerSample, 32) -> 4
            else -> 2
        }
        val totalBytes = arrayBuffer.byteLength
        // Leftover bytes that do not fill a sample are not counted, and the loop condition below
        // skips them too.
        val numSamples = (totalBytes / bytesPerSample).toInt()
        if (numberEquals(numSamples, 0)) return Double.NEGATIVE_INFINITY

        var sumSquared: Number = 0.0
        var offset = 0

        while (offset + bytesPerSample <= totalBytes) {
            // Little-endian samples, divided by their full scale into [-1, 1); 8-bit PCM is
            // unsigned, centred on 128.
            val sample = when (bytesPerSample) {
                1 -> (dataView.getUint8(offset) - 128) / 128.0
                // The upper two bytes as a signed 16-bit value times 256, plus the low byte,
                // rebuild the signed 24-bit value. Example: bytes 00 00 80 give -32768·256 + 0 =
                // -8388608, so -1.0.
                3 -> (dataView.getInt16(offset + 1, true) * 256 + dataView.getUint8(offset)) / 8388608.0
                4 -> dataView.getInt32(offset, true) / 2147483648.0
                else -> dataView.getInt16(offset, true) / 32768.0
            }
            sumSquared = sumSquared + sample * sample
            offset += bytesPerSample
        }

        val rms = Math.sqrt(sumSquared / numSamples)
        // All-zero samples give rms 0, and this return avoids log10(0).
        if (rms <= 0) return Double.NEGATIVE_INFINITY

        return 20.0 * Math.log10(rms)
    } catch (error: Throwable) {
        console.error("计算分贝值失败:", error)
        return Double.NEGATIVE_INFINITY
    }
}

/**
 * With no recorder it still reports success, with errMsg false and duration 0. Otherwise stop()
 * comes first so a pending read can end, then the flag is cleared and the reader is joined for up
 * to 1000 ms before release, so the reader can leave its loop before the recorder is released.
 */
val stopRecord = fun(options: StopRecordOptions?) {
    try {
        if (audioRecord == null) {
            val result = StopRecordResult(
                errMsg = false,
                duration = 0
            )
            options?.success?.invoke(result)
            options?.complete?.invoke(result)
            return
        }
        
        val record = audioRecord!!
        
        try {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop()
                console.log("AudioRecord.stop() 已调用")
            }
        } catch (stopError: Throwable) {
            console.log("停止录音异常====>", stopError)
        }
        
        isRecording = false
        
        val thread = recordingThread
        if (thread != null) {
            try {
                thread.join(1000)
            } catch (joinError: Throwable) {}
            recordingThread = null
        }
        
        try {
            record.release()
            console.log("AudioRecord.release() 已调用")
        } catch (releaseError: Throwable) {
            console.log("释放资源异常====>", releaseError)
        }
        
        audioRecord = null
        
        recordFrameSize = 0
        
        // Example: started at 1000 and stopped at 4500 gives 3500 ms.
        val duration = Date.now() - startTime
        val result = StopRecordResult(
            errMsg = true,
            duration = duration
        )
        options?.success?.invoke(result)
        options?.complete?.invoke(result)
    } catch (e: Throwable) {
        val err = RecordFailImpl(
            errno = 9010004
        )
        options?.fail?.invoke(err)
        options?.complete?.invoke(err)
    }
}

/**
 * Each outcome is reported through success and complete, or through fail and complete with an
 * errno.
 */
fun startRecord(options: StartRecordOptions) {
    try {
        if (!checkPermission()) {
            val err = RecordFailImpl(
                errno = 9010001
            )
            options.fail?.invoke(err)
            options.complete?.invoke(err)
            return
        }
        
        // A running session is stopped first, with empty options, so no second recorder or reader
        // thread is left behind.
        if (audioRecord != null) {
            stopRecord(StopRecordOptions())
        }
        
        // Defaults are 16000 Hz, mono, 16-bit and a frameSize of 640.
        val config = options.config ?: RecordConfig()
        val sampleRate = config.sampleRate ?: 16000
        val channels = config.channels ?: 1
        val bitsPerSample = config.bitsPerSample ?: 16
        val frameSize = config.frameSize ?: 640
        
        val channelConfig = getChannelConfig(channels)
        val encoding = getEncoding(bitsPerSample)
        
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate.toInt(),
            channelConfig.toInt(),
            encoding.toInt()
        )

        
        // A rate, channel and encoding combination the device rejects ends here with 9010002.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            val err = RecordFailImpl(
                errno = 9010002
            )
            options.fail?.invoke(err)
            options.complete?.invoke(err)
            return
        }

        // The buffer holds at least one read of frameSize*2 bytes; frameSize 640 gives 1280 bytes
        // unless minBufferSize is larger.
        val bufferSize = Math.max(minBufferSize, frameSize * 2).toInt()
        
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate.toInt(),
            channelConfig.toInt(),
            encoding.toInt(),
            bufferSize
        )

        // A recorder that failed to initialize is released and reported as 9010002.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            val err = RecordFailImpl(
                errno = 9010002
            )
            options.fail?.invoke(err)
            options.complete?.invoke(err)
            record.release()
            audioRecord = null
            return
        }

        
        // State is published before the thread starts, so run() finds audioRecord set and
        // isRecording true.
        audioRecord = record
        frameCallback = options.onFrame
        isRecording = true
        
        startTime = Date.now()
        
        record.startRecording()

        
        recordFrameSize = frameSize.toInt()
        val callback = options.onFrame
        // Each read asks for frameSize*2 bytes. With 16-bit mono and 640, that is 1280 bytes, 640
        // samples, or 40 ms at 16000 Hz.
        val bufferSizeForThread = (recordFrameSize * 2).toInt()
        

        class RecordRunnable(bufferSize: Int, val callback: ((ArrayBuffer, Number) -> Unit)?) : Runnable {
            // A direct buffer in little-endian order, matching the reads made later.
            val buffer: ByteBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN)
            
            // The recorder, frame length and callback are captured once, at thread start.
            override fun run() {
                val record = audioRecord
                val frameLength = recordFrameSize
                val cb = callback
                
                if (record == null) {
                    return
                }

                while (isRecording) {
                    try {
                        buffer.clear()
                        val readSize = (frameLength * 2).toInt()
                        // Blocks until data arrives and returns the byte count, or a negative
                        // value on error.
                        val bytesRead = record.read(buffer, readSize)
                        
                        if (bytesRead > 0) {
                            if (cb != null) {
                                try {
                                    var actualBytesRead = bytesRead
                                    // An odd trailing byte is dropped, as it is no whole 16-bit
                                    // sample.
                                    if (actualBytesRead % 2 != 0) {
                                        console.log("警告：读取的字节数不是偶数，丢弃最后一个字节")
                                        actualBytesRead -= 1
                                    }
                                    
                                    // Position and limit bound the buffer to the bytes just read
                                    // before it is converted.
                                    buffer.position(0)
                                    buffer.limit(actualBytesRead)
                                    val pcmBuffer = ArrayBuffer.fromByteBuffer(buffer)
                                    val decibel = calculateDecibel(pcmBuffer, bitsPerSample)
                                    
                                    buffer.clear()
                                    
                                    cb(pcmBuffer, decibel)
                                } catch (processError: Throwable) {
                                    console.log("处理数据异常====>", processError)
                                    buffer.clear()
                                }
                            } else {
                                console.log("回调为null，跳过处理")
                            }
                        } else if (bytesRead < 0) {
                            if (isRecording) {
                                isRecording = false
                            }
                            break
                        }
                    } catch (error: Throwable) {
                        if (isRecording) {
                            isRecording = false
                        }
                        break
                    }
                }
            }
        }
        
        val runnable = RecordRunnable(bufferSizeForThread, callback)
        val thread = Thread(runnable)
        
        // Kept so stopRecord can join this thread.
        recordingThread = thread
        thread.start()

        
        // Reports the values in effect after defaults were applied.
        val result = StartRecordResult(
            errMsg = true,
            sampleRate = sampleRate,
            channels = channels,
            bitsPerSample = bitsPerSample
        )
        options.success?.invoke(result)
        options.complete?.invoke(result)
    } catch (e: Throwable) {
        // Exceptions thrown anywhere during startup are reported as 9010003.
        val err = RecordFailImpl(
            errno = 9010003
        )
        options.fail?.invoke(err)
        options.complete?.invoke(err)
    }
}

/**
 * Wraps each JSON callback in a typed function that forwards its arguments unchanged.
 */
fun startRecordByJs(options: StartRecordOptionsJSONObject) {
    startRecord(StartRecordOptions(
        config = options.config,
        onFrame = fun(arrayBuffer: ArrayBuffer, decibel: Number) {
            options.onFrame?.invoke(arrayBuffer, decibel)
        },
        success = fun(result: StartRecordResult) {
            options.success?.invoke(result)
        },
        fail = fun(error: RecordFail) {
            options.fail?.invoke(error)
        },
        complete = fun(res: Any) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Null options are passed on as null, so stopRecord invokes no callbacks.
 */
fun stopRecordByJs(options: StopRecordOptionsJSONObject?) {
    stopRecord(if (options != null) StopRecordOptions(
        success = fun(result: StopRecordResult) {
            options.success?.invoke(result)
        },
        fail = fun(error: RecordFail) {
            options.fail?.invoke(error)
        },
        complete = fun(res: Any) {
            options.complete?.invoke(res)
        }
    ) else null)
}

// The start: does the framework's part under Robolectric (the host for Android code here) and calls
// the module's JS-side entry points, printing what comes back. The Activity, the user's grant of
// RECORD_AUDIO and the microphone (a fixed tone) are stand-ins for the framework and the device.
// Run: mvn -q test -Dtest=RecordExample
package uts.sdk.modules.wxzRecord

import android.Manifest
import android.app.Activity
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The first start has no RECORD_AUDIO grant, so it should only reach fail; the second has the
 * grant and a fake source, so it records until the stop.
 */
@RunWith(RobolectricTestRunner::class)
class RecordExample {
    /**
     * Turns each callback argument into one printed line; the else branch catches the Number level
     * that onFrame passes after its ArrayBuffer, so any other value would also be printed with
     * "dB".
     */
    private fun describe(value: Any?): String = when (value) {
        is RecordFail -> "fail ${value.errCode} ${value.errMsg} (${value.errSubject})"
        is StartRecordResult -> "errMsg=${value.errMsg} sampleRate=${value.sampleRate} " +
            "channels=${value.channels} bitsPerSample=${value.bitsPerSample}"
        is StopRecordResult -> "errMsg=${value.errMsg} duration=${value.duration} ms"
        is ArrayBuffer -> "${value.byteLength} bytes"
        else -> "$value dB"
    }

    private fun printer(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) = println("$name: " + args.joinToString(", ") { describe(it) })
    }

    @Test
    fun run() {
        // The module reaches the Activity through UTSAndroid.activity, and the permission request
        // needs one, so this must be set before any start.
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        println("-- start before RECORD_AUDIO is granted")
        startRecordByJs(StartRecordOptionsJSONObject(fail = printer("fail")))
        // Shows the permissions that the failed start asked the Activity for, as Robolectric
        // recorded them; the test expects RECORD_AUDIO alone.
        println("asked for: " + shadowOf(UTSAndroid.activity).lastRequestedPermission.requestedPermissions.joinToString())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // The microphone: a 16384-amplitude square tone, 16-bit little-endian, one frame's time a read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Little-endian order makes putShort write the low byte first, as 16-bit PCM
                // expects.
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                // i / 20 % 2 flips the sign every 20 samples, so the wave repeats every 40
                // samples; at 16000 Hz that is 400 Hz.
                for (i in 0 until sizeInBytes / 2) buffer.putShort(if (i / 20 % 2 == 0) 16384 else -16384)
                // Sleeps for as long as the samples would take at 16000 Hz: a 1280-byte read holds
                // 640 samples and sleeps 40 ms, so frames arrive at real-time pace.
                Thread.sleep(sizeInBytes / 2 * 1000L / 16000)
                return sizeInBytes
            }
        })

        println("-- start after the grant")
        val frames = AtomicInteger()
        val onFrame = printer("onFrame")
        startRecordByJs(StartRecordOptionsJSONObject(
            config = RecordConfig(sampleRate = 16000, channels = 1, bitsPerSample = 16, frameSize = 640),
            onFrame = object : UTSCallback() {
                override fun invoke(vararg args: Any?) {
                    // Every frame is counted, but only the first three are printed to keep the
                    // output short.
                    if (frames.incrementAndGet() <= 3) onFrame.invoke(*args)
                }
            },
            success = printer("success"),
            fail = printer("fail")
        ))
        // At 16000 Hz a 640-sample frame spans 40 ms, so 300 ms leaves time for several frames
        // before the stop.
        Thread.sleep(300)

        println("-- stop")
        stopRecordByJs(StopRecordOptionsJSONObject(success = printer("success"), fail = printer("fail")))
        println("-- stop with nothing recording")
        // With no session running, the test expects success to get errMsg false and duration 0,
        // not fail.
        stopRecordByJs(StopRecordOptionsJSONObject(success = printer("success")))
    }
}

/*
 * Tests the recording module under Robolectric against a fake microphone. setUp installs an
 * Activity and a source of constant samples, and tearDown stops any session so none outlives a
 * test. The options helper sends success, fail and complete to one list, so counts and order show
 * which callbacks ran. After each call the tests read the module's audioRecord, isRecording and
 * recordingThread. The pure helpers calculateDecibel, getEncoding and getChannelConfig are checked
 * with fixed inputs.
 */
package uts.sdk.modules.wxzRecord

import android.Manifest
import android.app.Activity
import android.media.AudioFormat
import android.media.AudioRecord
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.DataView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private lateinit var activity: Activity
    /**
     * Holds every argument passed to success, fail or complete in call order; one call that
     * succeeds and completes adds two entries.
     */
    private val got = mutableListOf<Any>()

    private fun grant() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Arguments are positional: config, onFrame, success, fail, complete.
     */
    private fun options(config: RecordConfig? = null, onFrame: ((ArrayBuffer, Number) -> Unit)? = null) =
        StartRecordOptions(config, onFrame, { got.add(it) }, { got.add(it) }, { got.add(it) })

    private fun pcm(vararg samples: Int): ArrayBuffer {
        val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { buffer.putShort(it.toShort()) }
        // Without flip the position would sit at the end, remaining() would be 0 and the copy
        // would be empty.
        buffer.flip()
        return ArrayBuffer.fromByteBuffer(buffer)
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.activity = activity
        // A microphone whose every sample is 16384, 16-bit little-endian.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                // A constant 16384 is half of 32768, so every frame should measure about -6.0206
                // dB.
                repeat(sizeInBytes / 2) { buffer.putShort(16384) }
                // The short sleep paces the reads so the reading thread does not spin.
                Thread.sleep(5)
                return sizeInBytes
            }
        })
    }

    /**
     * A null option object must still stop a running session.
     */
    @After
    fun tearDown() = stopRecord(null)

    // Job 1; starting again while recording stops the running session first.
    @Test
    fun startRecordAnswersWithTheConfigAndItsDefaults() {
        grant()
        startRecord(options(RecordConfig(sampleRate = 8000, channels = 2, bitsPerSample = 16, frameSize = 1024)))
        val first = audioRecord
        startRecord(options())
        // The first AudioRecord must be stopped, not just dropped, when a second start arrives.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, first!!.recordingState)
        assertTrue(first !== audioRecord && isRecording)

        // success and complete each get the result.
        assertEquals(4, got.size)
        // The four entries are success and complete of each start; the first and third are the two
        // success results.
        val (withConfig, _, defaults) = got.map { it as StartRecordResult }
        assertEquals(listOf<Any>(true, 8000, 2, 16),
            listOf(withConfig.errMsg, withConfig.sampleRate, withConfig.channels, withConfig.bitsPerSample))
        assertEquals(listOf<Any>(true, 16000, 1, 16),
            listOf(defaults.errMsg, defaults.sampleRate, defaults.channels, defaults.bitsPerSample))
    }

    // Job 2
    @Test
    fun onFrameGetsEachFrameWithItsLevel() {
        grant()
        val frame = CountDownLatch(1)
        var bytes: ArrayBuffer? = null
        var level: Number = 0
        // 320 samples at the default mono 16-bit make 640 bytes, as the byte length check below
        // expects.
        startRecord(options(RecordConfig(frameSize = 320)) { buffer, decibel ->
            if (frame.count > 0) { bytes = buffer; level = decibel; frame.countDown() }
        })
        assertTrue(frame.await(5, TimeUnit.SECONDS))
        assertEquals(640, bytes!!.byteLength)
        // Offset 638 is the last 16-bit sample of the 640-byte frame.
        assertEquals(16384, DataView(bytes!!).getInt16(638, true))
        // 20·log10(16384 / 32768) = 20·log10(0.5) ≈ -6.0206.
        assertEquals(-6.0206, level.toDouble(), 1e-4)
    }

    // Job 3
    @Test
    fun stopRecordGivesTheDurationOrNothingRecording() {
        grant()
        startRecord(options())
        // Recording for at least 50 ms bounds the reported duration from below.
        Thread.sleep(50)
        stopRecord(StopRecordOptions({ got.add(it) }, { got.add(it) }, { got.add(it) }))
        stopRecord(StopRecordOptions({ got.add(it) }))

        // The list holds the stop's success and complete, then the idle stop's success; index 0
        // and 2 pick the two stops.
        val (stopped, _, idle) = got.filterIsInstance<StopRecordResult>()
        assertTrue(stopped.errMsg && stopped.duration.toLong() >= 50)
        assertTrue(!idle.errMsg && idle.duration == 0)
        assertNull(audioRecord)
        assertTrue(!isRecording && recordingThread == null)
    }

    // Job 4
    @Test
    fun withoutPermissionStartFailsAndAsksThenWorksOnceGranted() {
        // With no grant, fail and complete each get the same RecordFail, so exactly two entries
        // are expected.
        startRecord(options())
        assertEquals(2, got.size)
        got.forEach {
            val error = it as RecordFail
            assertEquals(listOf<Any>("wxz-record", 9010001, "录音权限被拒绝"),
                listOf(error.errSubject, error.errCode, error.errMsg))
        }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        grant()
        startRecord(options())
        assertTrue(got.last() is StartRecordResult && isRecording)
    }

    // Job 5
    @Test
    fun configThePlatformRefusesFailsWith9010002() {
        grant()
        // The test expects both fail and complete to get 9010002 for 8-bit, and no AudioRecord to
        // remain.
        startRecord(options(RecordConfig(bitsPerSample = 8)))
        assertEquals(listOf<Number>(9010002, 9010002), got.map { (it as RecordFail).errCode })
        assertNull(audioRecord)
    }

    // Job 6
    @Test
    fun jsEntryPointsCarryResultsAndErrorsToTheCallbacks() {
        val js = mutableListOf<String>()
        fun callback(name: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                // Each callback logs its name and a tag from its first argument, so the list shows
                // callback order.
                js.add(name + ":" + when (val it = args[0]) {
                    is RecordFail -> it.errCode
                    is StartRecordResult -> it.sampleRate
                    is StopRecordResult -> it.errMsg
                    else -> "frame"
                })
            }
        }
        fun start() = startRecordByJs(StartRecordOptionsJSONObject(RecordConfig(sampleRate = 8000),
            callback("frame"), callback("success"), callback("fail"), callback("complete")))
        // This start comes before the grant and should fail with 9010001; the start after the
        // grant should succeed.
        start()
        grant()
        start()
        Thread.sleep(50)
        stopRecordByJs(StopRecordOptionsJSONObject(callback("success"), callback("fail"), callback("complete")))
        assertEquals(listOf("fail:9010001", "complete:9010001", "success:8000", "complete:8000",
            "success:true", "complete:true"), js.filter { !it.startsWith("frame") })
        // Frames are filtered out of the ordered check because their number depends on timing; one
        // must still have arrived.
        assertTrue(js.contains("frame:frame"))

        start()
        // A null option object must still stop the session.
        stopRecordByJs(null)
        assertNull(audioRecord)
    }

    @Test
    fun calculateDecibelGivesDbfs() {
        // No samples, or all zero samples, give a level of zero, and log10(0) is negative
        // infinity.
        assertEquals(Double.NEGATIVE_INFINITY, calculateDecibel(pcm()))
        assertEquals(Double.NEGATIVE_INFINITY, calculateDecibel(pcm(0, 0, 0)))
        // -32768 is full scale for 16-bit, so the level is 0 dB.
        assertEquals(0.0, calculateDecibel(pcm(-32768, -32768)).toDouble(), 1e-9)
        assertEquals(-6.0206, calculateDecibel(pcm(16384, -16384)).toDouble(), 1e-4)
        // At half scale: 8-bit is unsigned around 128, 24- and 32-bit are signed little-endian; a
        // trailing part of a sample is left out.
        for ((bits, bytes) in listOf(8 to byteArrayOf(-64, 64), 24 to byteArrayOf(0, 0, 64, 0, 0, -64, 127),
                32 to byteArrayOf(0, 0, 0, 64, 0, 0, 0, -64)))
            assertEquals(-6.0206, calculateDecibel(ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(bytes)), bits).toDouble(), 1e-4)
    }

    @Test
    fun encodingFollowsBitsWithA16BitDefault() {
        // 12 is not a supported size, so it falls back to 16-bit.
        assertEquals(listOf<Number>(AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_24BIT_PACKED, AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_16BIT),
            listOf(8, 16, 24, 32, 12).map { getEncoding(it) })
    }

    @Test
    fun channelMaskIsMonoForOneChannelElseStereo() {
        // Any count other than 1, such as 6, maps to stereo.
        assertEquals(listOf<Number>(AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_STEREO),
            listOf(1, 2, 6).map { getChannelConfig(it) })
    }
}

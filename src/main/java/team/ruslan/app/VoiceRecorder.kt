/*
 * Records mono 16-bit PCM from the microphone on a worker thread into an in-memory buffer, and
 * stop() wraps what was gathered in a WAV header. start() opens the AudioRecord and launches the
 * worker, and stop() or cancel() clear the recording flag, join the worker and then copy or reset
 * the buffer. The worker also publishes a 0..1 loudness level after each read and ends itself once
 * maxSeconds of audio are stored. The buffer is locked on itself because the worker writes to it
 * while callers read it.
 */
package team.ruslan.app

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

/**
 * PTT-запись голоса: источник VOICE_RECOGNITION, по умолчанию 16 kHz, mono, PCM_16.
 * WAV-заголовок добавляем на этапе stop().
 * Уровень 0..1 считаем по RMS каждого буфера.
 */
class VoiceRecorder(
    private val sampleRate: Int = 16_000,
    private val maxSeconds: Int = 90
) {
    /**
     * Holds only raw little-endian samples, and wav() adds the header. Every access locks on this
     * object.
     */
    private val pcm = ByteArrayOutputStream(64 * 1024)
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Both the worker and callers write this flag, so it is volatile. The worker loop runs only
     * while it is true.
     */
    @Volatile var recording = false; private set
    /** Текущий уровень 0..1. */
    @Volatile var level = 0f; private set

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Calling start again while recording keeps the running session and reports success.
        if (recording) return true
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        // Negative values are AudioRecord error codes, which mean the rate or format is
        // unsupported.
        if (minBuf <= 0) return false
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf * 4, 16384)
            )
        } catch (e: SecurityException) { return false }
        // A recorder that failed to initialise still holds native resources, so it is released
        // before returning false.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { runCatching { rec.release() }; return false }

        recorder = rec
        pcm.reset()
        level = 0f
        // Set before the worker starts so that its loop does not exit at once.
        recording = true
        rec.startRecording()

        thread = Thread {
            // 1600 samples is 100 ms at the default 16 kHz.
            val buf = ShortArray(1600)
            // Two bytes per sample. At the defaults this is 16000 * 2 * 90 = 2,880,000 bytes.
            val limitBytes = sampleRate * 2 * maxSeconds
            while (recording) {
                val read = rec.read(buf, 0, buf.size)
                if (read <= 0) continue
                // RMS → 0..1
                var sum = 0.0
                for (i in 0 until read) sum += buf[i].toDouble() * buf[i]
                // Scaled by 4 so that ordinary speech reaches the top of the range. An RMS of 4096
                // gives 4096 / 32767 * 4 ≈ 0.5.
                level = (sqrt(sum / read) / Short.MAX_VALUE * 4.0).toFloat()
                    .coerceAtMost(1f)
                // PCM16 little-endian ✓ WAV-формат.
                val bytes = ByteArray(read * 2)
                for (i in 0 until read) {
                    bytes[i * 2] = (buf[i].toInt() and 0xff).toByte()
                    bytes[i * 2 + 1] = (buf[i].toInt() shr 8 and 0xff).toByte()
                }
                synchronized(pcm) {
                    // A chunk that would cross the cap is dropped whole rather than trimmed, and
                    // clearing the flag ends the loop.
                    if (pcm.size() + bytes.size <= limitBytes) pcm.write(bytes)
                    else recording = false   // maxSeconds — остановка по кап-у
                }
            }
            // The worker stops and releases the recorder itself, after its last read.
            runCatching { rec.stop() }
            runCatching { rec.release() }
            recorder = null
        }.also { it.start() }
        return true
    }

    /** Возвращает готовый WAV-blob или null, если запись не шла или была короче 125 мс. */
    fun stop(): ByteArray? {
        // At the length cap the worker has cleared recording itself; its thread is still here.
        if (!recording && thread == null) return null
        recording = false
        // Waits up to 2 s for the worker to leave its loop, so that the buffer stops growing
        // before the copy.
        thread?.join(2000)
        thread = null
        val data = synchronized(pcm) { pcm.toByteArray() }
        level = 0f
        // sampleRate / 4 bytes is 2000 samples, which is 125 ms at 16 kHz.
        if (data.size < sampleRate / 4) return null   // < 125ms ⇒ ignore
        return wav(data)
    }

    /** Отмена: останавливаем запись и сбрасываем накопленное. */
    fun cancel() {
        recording = false
        // Waits only 1 s for the worker. The buffer is reset afterwards in either case.
        thread?.join(1000)
        thread = null
        synchronized(pcm) { pcm.reset() }
    }

    /** Длительность накопленной записи в секундах. */
    fun seconds(): Int = synchronized(pcm) { pcm.size() / (sampleRate * 2) }

    /**
     * Builds the 44-byte PCM header. The RIFF size is the data size + 36, and a 16-byte fmt chunk
     * holds format 1, one channel, the rate, the byte rate, block align 2 and 16 bits. The data
     * chunk follows.
     */
    private fun wav(pcm: ByteArray): ByteArray {
        val byteRate = sampleRate * 2   // mono PCM16
        val out = ByteArrayOutputStream(pcm.size + 44)
        out.write("RIFF".toByteArray()); out.writeInt(pcm.size + 36); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); out.writeInt(16); out.writeShort(1)
        out.writeShort(1); out.writeInt(sampleRate); out.writeInt(byteRate)
        out.writeShort(2); out.writeShort(16); out.write("data".toByteArray())
        out.writeInt(pcm.size); out.write(pcm)
        return out.toByteArray()
    }
    /**
     * Writes little-endian, as WAV requires.
     */
    private fun ByteArrayOutputStream.writeInt(v: Int) {
        write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
    }
    private fun ByteArrayOutputStream.writeShort(v: Int) {
        write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
    }
}

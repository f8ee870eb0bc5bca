/*
 * Covers small rules that are easy to slip on. These are how server addresses are trimmed and
 * given /v1, the default provider endpoint, and the WAV bytes VoiceRecorder returns. The rest are
 * how a long diff collapses in a widget card, sharing a file from the files tab, and the wording
 * of the update dialog.
 */
package team.ruslan.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.ListView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SlipsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun serversLoseTrailingV1AndBasesAddIt() {
        // Spaces, a trailing slash and a trailing /v1 are all trimmed off a server address.
        assertEquals("http://127.0.0.1:8099", Prefs.normalizeServer(" http://127.0.0.1:8099/v1/ "))
        assertEquals("http://127.0.0.1:8099", Prefs.normalizeServer("http://127.0.0.1:8099"))
        // An address with no scheme gets https prepended.
        assertEquals("https://host.example", Prefs.normalizeServer("host.example/"))
        val prefs = Prefs(app)
        useServer(prefs, "http://127.0.0.1:8099/v1")
        prefs.voiceServer = "http://127.0.0.1:8099/"
        // An upper-case V1 is trimmed too, and apiBase adds it back in lower case.
        prefs.server = "http://127.0.0.1:9000/V1"
        // effectiveApiBase still gives the address set through useServer after prefs.server
        // changes.
        assertEquals("http://127.0.0.1:8099/v1", prefs.effectiveApiBase())
        assertEquals("http://127.0.0.1:8099/v1", prefs.voiceApiBase())
        assertEquals("http://127.0.0.1:9000/v1", prefs.apiBase())
    }

    @Test
    fun defaultProviderReachesItsPresetEndpoint() {
        val prefs = Prefs(app)
        // With nothing stored, the default provider's preset endpoint plus /v1 is used.
        assertEquals(ProviderSlots.defaultEndpoint(ProviderSlots.RUSLAN) + "/v1", prefs.effectiveApiBase())
        assertEquals("https://api.ruslan.team", prefs.effectiveServer())
    }

    @Test
    fun recordingStopsAsWavWithItsHeader() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                // Every sample is 0x1234, so the first data sample can be checked after the
                // header.
                for (i in 0 until size) a[offset + i] = 0x1234
                return size
            }
        })
        val rec = VoiceRecorder()
        rec.start()
        Thread.sleep(300)
        // WAV fields are little-endian, so the buffer is read in that order.
        val wav = ByteBuffer.wrap(rec.stop()!!).order(ByteOrder.LITTLE_ENDIAN)
        val tag = { at: Int -> String(wav.array(), at, 4) }
        // The data chunk size at byte 40 gives the PCM length.
        val pcm = wav.getInt(40)
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(tag(0), tag(8), tag(12), tag(36)))
        // The RIFF size at byte 4 counts everything after its own 8 bytes: 36 more header bytes
        // plus the PCM data; the fmt chunk is 16 bytes.
        assertEquals(listOf(pcm + 36, 16), listOf(wav.getInt(4), wav.getInt(16)))
        // PCM format 1, one channel, 16000 Hz, a byte rate of 16000 × 1 × 2 = 32000, block align 2
        // and 16 bits per sample.
        assertEquals(listOf<Number>(1, 1, 16000, 32000, 2, 16),
            listOf(wav.getShort(20).toInt(), wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(28),
                wav.getShort(32).toInt(), wav.getShort(34).toInt()))
        // The 44-byte header is followed directly by the data, with nothing after it.
        assertEquals(44 + pcm, wav.capacity())
        assertEquals(0x1234.toShort(), wav.getShort(44))
        // Held past the length cap: the recording up to the cap is kept.
        val capped = VoiceRecorder(maxSeconds = 1)
        capped.start()
        Thread.sleep(300)
        // The cap is one second: 16000 samples × 2 bytes = 32000 data bytes, plus the 44-byte
        // header.
        assertEquals(44 + 32000, capped.stop()?.size)
    }

    @Test
    fun collapsedDiffTellsHiddenLinesOnItsOwnLine() {
        val diff = (1..15).joinToString("\n") { "+строка $it" }
        // Newlines are written as backslash-n, so the diff fits in one JSON string.
        val card = WidgetCard.build(app, Msg("widget", "", widget = "{\"turn_id\":\"t\",\"files\":[\"a\"],\"diff\":\"${diff.replace("\n", "\\n")}\"}"), null)
        // The diff block is the text that starts with the first added line.
        val shown = texts(card).first { it.startsWith("+строка 1") }.lines()
        // A collapsed diff shows its first 12 lines, and the 15 − 12 = 3 hidden lines are counted
        // on a separate final line.
        assertEquals(listOf("+строка 12", "3 строк (тап — развернуть)"), shown.takeLast(2))
    }

    @Test
    fun fileSharedFromFilesTabReachesChooser() {
        File(app.filesDir, "Ruslan").mkdirs()
        File(app.filesDir, "Ruslan/отчёт.txt").writeText("текст")
        val activity = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        val list = first(activity.window.decorView, ListView::class.java)!!
        // The list has no item views until populated, so they are built before the click.
        shadowOf(list).populateItems()
        // Tapping the file opens a dialog of actions, whose second item shares it.
        shadowOf(list).performItemClick(0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(1)
        waitFor { true }
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Files-tab files are shared with an "f" segment and their path under the files folder.
        assertEquals(Uri.parse("content://team.ruslan.app.share/f/Ruslan/отчёт.txt"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun newerVersionShowsUpdateDialog() {
        FakeServer { _, _ ->
            Triple(200, "application/json", "{\"versionCode\":30,\"versionName\":\"1.5.0\",\"url\":\"http://127.0.0.1/a.apk\",\"changelog\":\"Новое\"}")
        }.use { server ->
            System.setProperty("ruslan.update.url", server.url + "/version.json")
            try {
                val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
                // Called directly rather than through the button, and the dialog shows up later,
                // hence the wait.
                Updater.check(activity)
                waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
                val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                assertEquals("Доступно обновление", dialog.title)
                // The message stacks the current version, the new version, the changelog and the
                // question, separated by blank lines.
                assertEquals("Текущая версия: 1.4.0-dev\nНовая версия: 1.5.0\n\nНовое\n\nСкачать и установить?", dialog.message)
            } finally {
                System.clearProperty("ruslan.update.url")
            }
        }
    }
}

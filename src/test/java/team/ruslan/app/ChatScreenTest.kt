/*
 * Drives the chat screen end to end against a local FakeServer: sending typed text, streamed and
 * whole replies, errors, the Stop button, links, picked photos and push-to-talk voice. Each test
 * points the shared Prefs at the server with useServer and builds ChatActivity. It then acts on
 * views found by their text or hint, and polls with waitFor until the expected text or saved
 * History appears. History under the key chat is what carries a conversation from one activity
 * instance to the next.
 */
package team.ruslan.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Built on the Robolectric application, so the settings written here are the ones the
     * activities read.
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    /** A stream that sends [first], stays open (comment lines keep it moving) until [rest] opens, then sends [then]. */
    private fun heldStream(first: String, rest: CountDownLatch, vararg then: String) = FakeServer { ex, _ ->
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        // A length of 0 makes the JDK HTTP server use chunked transfer, so the body can be written
        // and flushed piece by piece while the stream is held open.
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use {
            // The end marker is cut off the first event, so the client sees a live, unfinished
            // stream rather than a complete reply.
            it.write(sse(first).removeSuffix("data: [DONE]\n\n").toByteArray())
            // runCatching swallows write errors, such as those raised once the client has hung up
            // after Stop, so the server thread ends quietly.
            runCatching {
                // Lines starting with a colon are comments in the event-stream format and carry no
                // data; one is written every 50 ms until the latch opens, keeping bytes flowing on
                // the open connection.
                while (!rest.await(50, TimeUnit.MILLISECONDS)) { it.write(": жду\n\n".toByteArray()); it.flush() }
                it.write(sse(*then).toByteArray())
            }
        }
        // Null instead of a status, type and body triple, because this handler has already written
        // the whole response itself.
        null
    }

    @Test
    fun sentMessageStreamsIntoBubbleAndSurvivesRestart() {
        // Holds the second half of the reply back, so the screen can be checked while only
        // reasoning has arrived.
        val rest = CountDownLatch(1)
        heldStream("{\"reasoning_content\":\"считаю\"}", rest, "{\"content\":\"При\"}", "{\"content\":\"вет\"}").use { server ->
            useServer(prefs, server.url)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            sendMessage(activity, "Здравствуй")
            // The answer text is still missing here, but the reasoning chunk must already be shown
            // live with the thought-bubble prefix.
            waitFor("live thinking") { texts(activity.window.decorView).contains("💭 считаю") }
            rest.countDown()
            // The two content chunks are joined in order: "При" plus "вет" gives the single word
            // checked here.
            waitFor("reply") { texts(activity.window.decorView).contains("Привет") }
            // single() also proves that sending produced exactly one request, and that it went to
            // the chat completions endpoint.
            assertTrue(server.requests.single().startsWith("POST /v1/chat/completions"))
            assertTrue(server.requests.single().contains("\"Здравствуй\""))
            // The saved turn keeps the reply text and the reasoning as separate fields of the
            // assistant message.
            val saved = History(activity, "chat").load()
            assertEquals(listOf("user", "assistant"), saved.map { it.role })
            assertEquals("Привет", saved[1].text)
            assertEquals("считаю", saved[1].reasoning)
        }
        // Built after the server is closed, so these texts can only come from the saved History,
        // not from a new request.
        val again = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val shown = texts(again.window.decorView)
        assertTrue(shown.contains("Здравствуй"))
        assertTrue(shown.contains("Привет"))
    }

    @Test
    fun blankInputSendsNothing() {
        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        // Three spaces count as blank: nothing is saved and the empty-chat placeholder stays.
        sendMessage(activity, "   ")
        waitFor { true }
        assertTrue(History(activity, "chat").load().isEmpty())
        assertTrue(screen(activity.window.decorView).contains("Простой чат"))
    }

    @Test
    fun gatewayErrorBecomesNote() {
        // The body is a JSON error, but the status is 500, so the user gets a worded note rather
        // than the raw message.
        FakeServer { _, _ -> Triple(500, "application/json", "{\"error\":{\"message\":\"boom\"}}") }.use { server ->
            useServer(prefs, server.url)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            sendMessage(activity, "Привет")
            // Two entries are expected: the user's message and the note that takes the place of an
            // assistant reply.
            waitFor("note") { History(activity, "chat").load().size == 2 }
            val note = History(activity, "chat").load()[1]
            assertEquals("note", note.role)
            assertTrue(note.text, note.text.contains("Сервер временно недоступен (HTTP 500)"))
            // Once the request has failed, the Stop button is gone again.
            assertFalse(texts(activity.window.decorView).contains("Стоп"))
        }
    }

    /**
     * A whole, non-streamed completion with one choice, for cases that do not need the reply held
     * open.
     */
    private fun json(content: String) = Triple(200, "application/json", "{\"choices\":[{\"message\":{\"content\":\"$content\"}}]}")

    @Test
    fun stopEndsStreamWithStopNote() {
        val rest = CountDownLatch(1)
        // No further events are queued after the first chunk, so the reply can only end through
        // Stop.
        heldStream("{\"content\":\"начало\"}", rest).use { server ->
            useServer(prefs, server.url)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            sendMessage(activity, "Расскажи длинно")
            waitFor("stream") { texts(activity.window.decorView).contains("начало") }
            find(activity.window.decorView, "Стоп")!!.performClick()
            // After Stop the partial text is not kept as a reply; the second History entry is a
            // note instead.
            waitFor("stop") { History(activity, "chat").load().size == 2 }
            // Released only after the note appears, so the server cannot finish the stream before
            // Stop takes effect.
            rest.countDown()
            assertEquals(listOf("note", "Остановил по твоей кнопке"), History(activity, "chat").load()[1].let { listOf(it.role, it.text) })
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun linkInReplyOpensOnTapAndTextStaysSelectable() {
        FakeServer { _, _ -> json("Смотри [сайт](https://example.org) тут") }.use { server ->
            useServer(prefs, server.url)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            sendMessage(activity, "Где почитать?")
            waitFor("reply") { texts(activity.window.decorView).contains("Смотри сайт тут") }
            val bubble = find(activity.window.decorView, "Смотри сайт тут")!!
            // One character into the link word, so the tap lands inside the link span rather than
            // on its edge.
            val at = bubble.text.indexOf("сайт") + 1
            val x = bubble.layout.getPrimaryHorizontal(at) + bubble.totalPaddingLeft
            // Two pixels above the line's baseline keeps the point inside that line of glyphs.
            val y = bubble.layout.getLineBaseline(bubble.layout.getLineForOffset(at)) + bubble.totalPaddingTop - 2f
            val t = SystemClock.uptimeMillis()
            // A down and an up 50 ms apart make a plain tap, which must open the link.
            bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, "https://example.org"), listOf(opened.action, opened.dataString))
            // Opening links on tap must not cost the bubble its text selection.
            assertTrue(bubble.isTextSelectable)
        }
    }

    @Test
    fun pickedImageGoesWithNextMessage() {
        FakeServer { _, _ -> json("Вижу") }.use { server ->
            useServer(prefs, server.url)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            // The photo button asks for content through a GET_CONTENT intent that returns a
            // result.
            find(activity.window.decorView, "Фото")!!.performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            val photo = Uri.parse("content://gallery/1")
            // Registers fake bytes behind the picked address, so the app can read the image
            // through the content resolver.
            shadowOf(activity.contentResolver).registerInputStream(photo, "JPEGDATA".byteInputStream())
            // Hands the picked address back as a successful result, as a gallery would.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
            sendMessage(activity, "Что на фото?")
            waitFor("reply") { texts(activity.window.decorView).contains("Вижу") }
            // A recorded request reads method, path, then body, separated by spaces, so "POST
            // /v1/chat/completions {...}" becomes "{...}" after the two substringAfter calls.
            val content = JSONObject(server.requests.single().substringAfter(" ").substringAfter(" "))
                .getJSONArray("messages").getJSONObject(0).getJSONArray("content")
            // With a picture attached, the user content becomes a list of parts: the text first,
            // then the image.
            assertEquals("Что на фото?", content.getJSONObject(0).getString("text"))
            // The image is inlined as a base64 data address of JPEG type, built from exactly the
            // bytes the content resolver returned.
            assertEquals("data:image/jpeg;base64," + Base64.getEncoder().encodeToString("JPEGDATA".toByteArray()),
                content.getJSONObject(1).getJSONObject("image_url").getString("url"))
        }
    }

    @Test
    fun heldMicSendsTranscriptOrPutsItInInput() {
        // Each read leaves the buffer as it is and sleeps 5 ms, so the recorder gets a steady flow
        // of samples without a microphone.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                return size
            }
        })
        FakeServer { ex, body ->
            if (ex.requestURI.path == "/v1/audio/transcriptions") {
                // The transcription request must carry a body with a RIFF header and the voice key
                // as its bearer token.
                assertTrue(body.contains("RIFF") && ex.requestHeaders.getFirst("Authorization") == "Bearer voice-key")
                Triple(200, "application/json", "{\"text\":\"включи свет\"}")
            } else json("Включаю")
        }.use { server ->
            useServer(prefs, server.url)
            prefs.voiceServer = server.url
            prefs.voiceToken = "voice-key"
            // Granted before the screen is built, so holding the mic button can start recording.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            val mic = find(activity.window.decorView, "Голос")!!
            // Press, 400 ms of recording, then release; the transcript is expected only after the
            // release.
            fun hold() {
                val t = SystemClock.uptimeMillis()
                mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                Thread.sleep(400)
                mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 0f, 0f, 0))
            }
            // With the default setting, the transcript goes straight out as a message and the
            // reply follows.
            hold()
            waitFor("sent") { texts(activity.window.decorView).contains("Включаю") }
            // The first saved entry is the user message holding the transcript text.
            assertEquals("включи свет", History(activity, "chat").load()[0].text)
            // With auto-send off, the same transcript only fills the message field.
            prefs.voiceAutoSend = false
            hold()
            waitFor("input") { input(activity.window.decorView, "Сообщение")!!.text.toString() == "включи свет" }
            // There are still two entries, because the second hold sent nothing.
            assertEquals(2, History(activity, "chat").load().size)
        }
    }
}

package team.ruslan.app

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    private fun sse(vararg deltas: String) =
        deltas.joinToString("") { "data: {\"choices\":[{\"delta\":$it}]}\n\n" } + "data: [DONE]\n\n"

    @Test
    fun sentMessageStreamsIntoBubbleAndSurvivesRestart() {
        val rest = CountDownLatch(1)
        FakeServer { ex, _ ->
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use {
                it.write(sse("{\"reasoning_content\":\"считаю\"}").removeSuffix("data: [DONE]\n\n").toByteArray())
                it.flush()
                rest.await(20, TimeUnit.SECONDS)
                it.write(sse("{\"content\":\"При\"}", "{\"content\":\"вет\"}").toByteArray())
            }
            null
        }.use { server ->
            useServer(prefs, server.url)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            sendMessage(activity, "Здравствуй")
            waitFor("live thinking") { texts(activity.window.decorView).contains("💭 считаю") }
            rest.countDown()
            waitFor("reply") { texts(activity.window.decorView).contains("Привет") }
            assertTrue(server.requests.single().startsWith("POST /v1/chat/completions"))
            assertTrue(server.requests.single().contains("\"Здравствуй\""))
            val saved = History(activity, "chat").load()
            assertEquals(listOf("user", "assistant"), saved.map { it.role })
            assertEquals("Привет", saved[1].text)
            assertEquals("считаю", saved[1].reasoning)
        }
        val again = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val shown = texts(again.window.decorView)
        assertTrue(shown.contains("Здравствуй"))
        assertTrue(shown.contains("Привет"))
    }

    @Test
    fun blankInputSendsNothing() {
        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        sendMessage(activity, "   ")
        waitFor { true }
        assertTrue(History(activity, "chat").load().isEmpty())
        assertTrue(screen(activity.window.decorView).contains("Простой чат"))
    }

    @Test
    fun gatewayErrorBecomesNote() {
        FakeServer { _, _ -> Triple(500, "application/json", "{\"error\":{\"message\":\"boom\"}}") }.use { server ->
            useServer(prefs, server.url)
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            sendMessage(activity, "Привет")
            waitFor("note") { History(activity, "chat").load().size == 2 }
            val note = History(activity, "chat").load()[1]
            assertEquals("note", note.role)
            assertTrue(note.text, note.text.contains("Сервер временно недоступен (HTTP 500)"))
            assertFalse(texts(activity.window.decorView).contains("Стоп"))
        }
    }
}

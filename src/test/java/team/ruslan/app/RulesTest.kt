/*
 * Calls GatewayErrors, Gateway and DeviceBridge directly, with a FakeServer answering as the
 * gateway where a request is needed. Their strings and Reply values are compared exactly.
 */
package team.ruslan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: error wording, the plain-JSON chat path, null fields, the bridge's file roots. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun gatewayErrorsAreWordedByCategory() {
        // A 401 whose text mentions a quota is about balance, not the key; any other 401 blames
        // the key.
        assertTrue(GatewayErrors.friendly("error: HTTP 401: quota exceeded").startsWith("Не хватает баланса"))
        assertEquals("Шлюз не принимает ключ. Проверь поле «Ключ» в настройках.", GatewayErrors.friendly("error: HTTP 401: {}"))
        assertEquals("Сервер шлюза сбоит. Попробуй ещё раз через минуту.", GatewayErrors.friendly("504 gateway timeout"))
        // An error of no known category keeps its text, with the "error: " prefix removed.
        assertEquals("code 14012", GatewayErrors.friendly("error: code 14012"))
        assertTrue(GatewayErrors.looksLikeError("{\"error\":{}}"))
        assertFalse(GatewayErrors.looksLikeError("всё хорошо"))
    }

    @Test
    fun chatReadsPlainJsonWhenGatewayDoesNotStream() {
        FakeServer { _, _ ->
            Triple(200, "application/json", "{\"choices\":[{\"message\":{\"content\":\"\",\"reasoning_content\":\"только мысли\"}}]}")
        }.use { server ->
            val prefs = Prefs(RuntimeEnvironment.getApplication())
            useServer(prefs, server.url)
            val chunks = mutableListOf<Pair<String, String>>()
            // A response typed application/json is read whole, and the callback still fires, once,
            // with the final pair.
            val reply = Gateway(prefs).chat(listOf(Msg("user", "привет"))) { a, t -> chunks.add(a to t) }
            // Reply holds the answer text first and the reasoning second; with empty content, the
            // text falls back to the reasoning.
            assertEquals(Reply("только мысли", "только мысли"), reply)
            assertEquals(listOf("только мысли" to "только мысли"), chunks)
        }
    }

    @Test
    fun nullContentOrReasoningAddsNoText() {
        // Served one per request, in order: two plain JSON replies, then a stream whose chunks
        // have null content or null reasoning.
        val answers = ArrayDeque(listOf(
            "application/json" to "{\"choices\":[{\"message\":{\"content\":null,\"reasoning_content\":\"мысли\"}}]}",
            "application/json" to "{\"choices\":[{\"message\":{\"content\":\"да\",\"reasoning_content\":null}}]}",
            "text/event-stream" to sse("{\"content\":null,\"reasoning_content\":\"думаю\"}", "{\"content\":\"ответ\",\"reasoning_content\":null}")))
        FakeServer { _, _ -> answers.removeFirst().let { (type, body) -> Triple(200, type, body) } }.use { server ->
            val prefs = Prefs(RuntimeEnvironment.getApplication())
            useServer(prefs, server.url)
            val replies = List(3) { Gateway(prefs).chat(listOf(Msg("user", "привет"))) { _, _ -> } }
            // A null reasoning gives an empty string and a null content chunk adds nothing, while
            // a null content in a whole reply falls back to the reasoning.
            assertEquals(listOf(Reply("мысли", "мысли"), Reply("да", ""), Reply("ответ", "думаю")), replies)
        }
    }

    @Test
    fun bridgeSharesOnlyFilesOfTheApp() {
        val activity = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        val outside = java.io.File(activity.filesDir.parentFile, "secret.txt").apply { writeText("x") }
        // A real file beside the app's files folder, given by its full path, counts as not found.
        assertEquals("ошибка: файл не найден: ${outside.path}", DeviceBridge.shareFile(outside.path))
        // A relative path climbing out with .. is refused the same way.
        assertEquals("ошибка: файл не найден: ../secret.txt", DeviceBridge.shareFile("../secret.txt"))
        java.io.File(activity.cacheDir, "a.zip").writeText("z")
        // Files under the cache folder may be shared.
        assertTrue(DeviceBridge.shareFile(java.io.File(activity.cacheDir, "a.zip").path).startsWith("открыл"))
    }
}

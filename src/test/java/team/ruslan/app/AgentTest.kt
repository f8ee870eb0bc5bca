package team.ruslan.app

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AgentActivity with agent_core in python3 (the Chaquopy stand-in) against a model played here. */
@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    private fun answer(content: String) = Triple(200, "application/json",
        JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
            JSONObject().put("role", "assistant").put("content", content)))).toString())

    private fun toolCall(name: String, args: JSONObject) = Triple(200, "application/json",
        JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject()
            .put("role", "assistant").put("content", "")
            .put("tool_calls", JSONArray().put(JSONObject().put("id", "c1").put("type", "function")
                .put("function", JSONObject().put("name", name).put("arguments", args.toString()))))))).toString())

    /** The model: after a tool result it reports it; otherwise [first] decides. */
    private fun model(first: (String) -> Triple<Int, String, String>) = FakeServer { _, body ->
        val messages = JSONObject(body).getJSONArray("messages")
        val last = messages.getJSONObject(messages.length() - 1)
        if (last.getString("role") == "tool") answer("итог: " + last.getString("content")) else first(last.getString("content"))
    }

    private fun startAgent(server: FakeServer): AgentActivity {
        useServer(prefs, server.url)
        val activity = Robolectric.buildActivity(AgentActivity::class.java).setup().get()
        waitFor("core") { screen(activity.window.decorView).contains("Ядро готово") }
        return activity
    }

    @Test
    fun coreStartsAndAnswers() {
        model { answer("Привет от модели") }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "привет")
            waitFor("answer") { screen(activity.window.decorView).contains("Привет от модели") }
            val request = JSONObject(server.requests.last().substringAfter(" ").substringAfter(" "))
            assertEquals("m", request.getString("model"))
            assertTrue(request.getJSONArray("tools").length() > 10)
            assertTrue(File(app.filesDir, "config.json").isFile)
        }
    }

    @Test
    fun toolWriteShowsCardAndUndoPutsFileBack() {
        val file = File(app.filesDir, "notes.txt").apply { writeText("старое\n") }
        model { toolCall("write_file", JSONObject().put("path", "notes.txt").put("content", "новое\n")) }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "перепиши заметку")
            waitFor("card") { find(activity.window.decorView, "Отменить ход") != null }
            assertEquals("новое\n", file.readText())
            val shown = screen(activity.window.decorView)
            assertTrue(shown, shown.contains("изменены файлы: notes.txt") && shown.contains("+новое"))
            find(activity.window.decorView, "Отменить ход")!!.performClick()
            waitFor("undo") { screen(activity.window.decorView).contains("отменён ход") }
            assertEquals("старое\n", file.readText())
            assertTrue(History(activity, "agent").load().any { it.widget.contains("\"undone\":true") })
        }
    }

    @Test
    fun bridgeToolCreatesSkill() {
        model { toolCall("skill_new", JSONObject().put("name", "Мой скилл").put("when_to_use", "когда просят")) }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "заведи скил")
            val skill = File(app.filesDir, "skills/moy-skill/SKILL.md")
            waitFor("skill") { screen(activity.window.decorView).contains("итог: " + skill.absolutePath) }
            assertTrue(skill.readText().contains("description: когда просят"))
        }
    }

    @Test
    fun pathOutsideWorkspaceIsRefused() {
        model { toolCall("write_file", JSONObject().put("path", "../escape.txt").put("content", "x")) }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "запиши снаружи")
            waitFor("refusal") { screen(activity.window.decorView).contains("итог: ошибка: ValueError: путь вне рабочей папки") }
            assertFalse(File(app.filesDir.parentFile, "escape.txt").exists())
        }
    }

    @Test
    fun blankServerIsRefusedAtStart() {
        useServer(prefs, "")
        val activity = Robolectric.buildActivity(AgentActivity::class.java).setup().get()
        waitFor("refusal") { screen(activity.window.decorView).contains("Ядро не запустилось: не задан сервер или модель") }
    }

    @Test
    fun cancelGivesStopNote() {
        val release = CountDownLatch(1)
        model {
            release.await(20, TimeUnit.SECONDS)
            toolCall("write_file", JSONObject().put("path", "x.txt").put("content", "x"))
        }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "долгая задача")
            waitFor("request") { server.requests.isNotEmpty() }
            find(activity.window.decorView, "Стоп")!!.performClick()
            release.countDown()
            waitFor("stop") { screen(activity.window.decorView).contains("Остановил по твоей кнопке") }
            assertFalse(File(app.filesDir, "x.txt").exists())
        }
    }

    @Test
    fun unauthorizedModelGivesKeyNote() {
        FakeServer { _, _ -> Triple(401, "application/json", "{\"error\":{\"message\":\"Invalid API key\"}}") }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "привет")
            waitFor("note") { screen(activity.window.decorView).contains("Агент: Шлюз не принимает ключ") }
        }
    }
}

package team.ruslan.app

import android.app.AlertDialog
import android.content.Intent
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ListView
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
import org.robolectric.Shadows.shadowOf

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

    private fun lastRequest(server: FakeServer) = JSONObject(server.requests.last().substringAfter(" ").substringAfter(" "))

    private fun answers(activity: AgentActivity) = History(activity, "agent").load().count { it.role == "assistant" }

    @Test
    fun contextIsTheScreensConversation() {
        model { answer("ответ на " + it) }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "первый")
            waitFor("first") { answers(activity) == 1 }
            sendMessage(activity, "второй")
            waitFor("second") { answers(activity) == 2 }
            val messages = lastRequest(server).getJSONArray("messages")
            assertEquals(listOf("system", "user", "assistant", "user"), (0 until messages.length()).map { messages.getJSONObject(it).getString("role") })
            assertEquals("ответ на первый", messages.getJSONObject(2).getString("content"))
            tapMenu(activity, "Очистить историю")
            sendMessage(activity, "третий")
            waitFor("third") { answers(activity) == 1 }
            val after = lastRequest(server).getJSONArray("messages")
            assertEquals(2, after.length())
            assertEquals("третий", after.getJSONObject(1).getString("content"))
        }
    }

    @Test
    fun onlyRealChangesMakeCards() {
        model {
            if (it == "запомни") toolCall("memory_write", JSONObject().put("name", "BAD.md").put("content", "x"))
            else toolCall("write_file", JSONObject().put("path", "ok.txt").put("content", "да"))
        }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "запомни")
            waitFor("refusal") { screen(activity.window.decorView).contains("итог: ошибка: файл не разрешён") }
            sendMessage(activity, "запиши")
            waitFor("card") { find(activity.window.decorView, "Отменить ход") != null }
            val cards = History(activity, "agent").load().filter { it.widget.isNotEmpty() }
            assertEquals(1, cards.size)
            assertEquals("[\"ok.txt\"]", JSONObject(cards[0].widget).getJSONArray("files").toString())
            assertEquals(1, File(app.filesDir, ".snapshots").list()!!.size)
        }
    }

    @Test
    fun skillFileDeletedByPathComesBackOnUndo() {
        val notes = File(app.filesDir, "skills/a/notes.md").apply { parentFile!!.mkdirs(); writeText("заметка") }
        model { toolCall("skill_delete_path", JSONObject().put("path", notes.absolutePath)) }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "удали заметку скила")
            waitFor("card") { find(activity.window.decorView, "Отменить ход") != null }
            assertFalse(notes.exists())
            assertTrue(screen(activity.window.decorView).contains("skills/a/notes.md"))
            find(activity.window.decorView, "Отменить ход")!!.performClick()
            waitFor("undo") { notes.isFile }
            assertEquals("заметка", notes.readText())
        }
    }

    @Test
    fun fireIntentHandsExtrasAsMap() {
        model {
            toolCall("fire_intent", JSONObject().put("action", Intent.ACTION_DIAL).put("uri", "tel:123")
                .put("extras", JSONObject().put("count", 7).put("label", "дом")))
        }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "набери")
            waitFor("intent") { screen(activity.window.decorView).contains("итог: запустил: " + Intent.ACTION_DIAL) }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_DIAL, "tel:123", 7, "дом"),
                listOf(intent.action, intent.dataString, intent.getIntExtra("count", 0), intent.getStringExtra("label")))
        }
    }

    @Test
    fun exportReachesDownloadsAndAgentFilesOpensIt() {
        File(app.filesDir, "report.md").writeText("# Отчёт")
        model { toolCall("export_file", JSONObject().put("path", "report.md")) }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "экспортируй отчёт")
            waitFor("export") { screen(activity.window.decorView).contains("в «Загрузках»: Download/Ruslan/report.md") }
            assertEquals("# Отчёт", File(app.filesDir, "Ruslan/report.md").readText())
            assertTrue(shadowOf(app.contentResolver).insertStatements.any {
                it.contentValues.getAsString(MediaStore.Downloads.RELATIVE_PATH) == "Download/Ruslan" &&
                    it.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME) == "report.md"
            })
            tapMenu(activity, "Файлы агента")
            pickInDialog("report.md")
            pickInDialog("Открыть")
            waitFor { true }
            val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("content://team.ruslan.app.share/f/Ruslan/report.md", view.dataString)
        }
    }

    @Test
    fun memorySavedOnFilesTabReachesTheModel() {
        val files = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        find(files.window.decorView, "Память")!!.performClick()
        shadowOf(first(files.window.decorView, ListView::class.java)!!).apply { populateItems() }.performItemClick(1)
        first(latestDialog().window!!.decorView, EditText::class.java)!!.setText("Меня зовут Анна")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("save") { File(app.filesDir, "memory/USER.md").isFile }
        assertEquals("Меня зовут Анна", File(app.filesDir, "memory/USER.md").readText())
        model { answer("ок") }.use { server ->
            val activity = startAgent(server)
            sendMessage(activity, "кто я?")
            waitFor("answer") { answers(activity) == 1 }
            val system = lastRequest(server).getJSONArray("messages").getJSONObject(0).getString("content")
            assertTrue(system, system.contains("## USER.md\nМеня зовут Анна"))
        }
    }
}

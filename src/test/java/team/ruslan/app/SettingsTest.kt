package team.ruslan.app

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun pickInDialog(label: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val list = dialog.listView
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        shadowOf(list).performItemClick(at)
    }

    @Test
    fun customProviderFieldsReachTheGateway() {
        val controller = open()
        val root = controller.get().window.decorView
        find(root, "Провайдер: Assistant")!!.performClick()
        pickInDialog("Custom")
        assertTrue(input(root, "Сервер")!!.isEnabled)
        input(root, "Сервер")!!.setText("http://127.0.0.1:8099/v1/")
        input(root, "Ключ")!!.setText("sk-1")
        input(root, "Модель")!!.setText("local-model")
        controller.pause()
        assertEquals("http://127.0.0.1:8099/v1", prefs.effectiveApiBase())
        assertEquals("local-model", prefs.effectiveModel())
        assertEquals("sk-1", prefs.providerToken())
    }

    @Test
    fun modelListPutsPickedIdIntoModelField() {
        FakeServer { _, _ -> Triple(200, "application/json", "{\"data\":[{\"id\":\"b-model\"},{\"id\":\"a-model\"}]}") }.use { server ->
            useServer(prefs, server.url)
            val root = open().get().window.decorView
            find(root, "Список моделей")!!.performClick()
            waitFor("model list") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            pickInDialog("b-model")
            assertEquals("b-model", input(root, "Модель")!!.text.toString())
            assertTrue(server.requests.single().startsWith("GET /v1/models"))
        }
    }

    @Test
    fun keyCheckWithWrongKeyShowsGateway401() {
        FakeServer { ex, _ ->
            if (ex.requestHeaders.getFirst("Authorization") == "Bearer good") Triple(200, "application/json", "{}")
            else Triple(401, "application/json", "{\"error\":{\"message\":\"bad key\"}}")
        }.use { server ->
            useServer(prefs, server.url, key = "wrong")
            val root = open().get().window.decorView
            find(root, "Проверить ключ")!!.performClick()
            waitFor("ping") { screen(root).contains("Ключ не принят (HTTP 401)") }
        }
    }
}

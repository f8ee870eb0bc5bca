/*
 * Opens the settings screen and works its controls against prefs or a FakeServer. It covers
 * choosing a custom provider, listing models, checking a key, reading logs and downloading an
 * update through the system DownloadManager. The update version file is found through the
 * ruslan.update.url system property. The update test sets that property and clears it in finally,
 * so it does not leak into other tests.
 */
package team.ruslan.app

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    /**
     * Returns the controller rather than the activity, so lifecycle steps such as pause can be
     * driven.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    @Test
    fun customProviderFieldsReachTheGateway() {
        val controller = open()
        val root = controller.get().window.decorView
        find(root, "Провайдер: Assistant")!!.performClick()
        // Picking the custom provider is what unlocks the server field.
        pickInDialog("Custom")
        assertTrue(input(root, "Сервер")!!.isEnabled)
        input(root, "Сервер")!!.setText("http://127.0.0.1:8099/v1/")
        input(root, "Ключ")!!.setText("sk-1")
        input(root, "Модель")!!.setText("local-model")
        // Values are read back only after pause, the point by which the screen's fields are
        // expected in prefs.
        controller.pause()
        // The server typed with "/v1/" comes back as the API base without the trailing slash.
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
            // The model list arrives later, so the dialog is polled for until it is showing.
            waitFor("model list") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            // The picked id is copied into the model field.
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
            // The check result appears as screen text that includes the HTTP status.
            waitFor("ping") { screen(root).contains("Ключ не принят (HTTP 401)") }
        }
    }

    @Test
    fun logShowsTailsOfBothLogs() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "logs").mkdirs()
        // 600 numbered lines, more than the log view keeps.
        File(app.filesDir, "logs/app.log").writeText((1..600).joinToString("\n") { "строка $it" })
        File(app.filesDir, "logs/agent.log").writeText("12:00:00 ask: привет\n")
        val root = open().get().window.decorView
        find(root, "Журнал")!!.performClick()
        val shown = screen(latestDialog().window!!.decorView)
        // The last 500 of 600 lines are shown, so the tail starts at 600 − 500 + 1 = 101; the
        // agent log follows after a blank line under its own heading.
        assertTrue(shown, shown.contains("=== app.log (оболочка) ===\nстрока 101\n") && shown.contains("строка 600\n\n=== agent.log"))
        assertTrue(shown, shown.contains("12:00:00 ask: привет") && !shown.contains("строка 100\n"))
    }

    @Test
    fun updateDownloadEndsInInstaller() {
        val app = RuntimeEnvironment.getApplication()
        FakeServer { _, _ ->
            Triple(200, "application/json", "{\"versionCode\":30,\"versionName\":\"1.5.0\",\"url\":\"http://127.0.0.1/r.apk\"}")
        }.use { server ->
            System.setProperty("ruslan.update.url", server.url + "/version.json")
            try {
                find(open().get().window.decorView, "Проверить обновления")!!.performClick()
                waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
                // Confirming the dialog queues the download.
                latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                waitFor { true }
            } finally {
                System.clearProperty("ruslan.update.url")
            }
        }
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        // The queued request keeps the server's APK address and names the file after the version
        // name.
        assertEquals(listOf("http://127.0.0.1/r.apk", "aurora-app-1.5.0.apk"), listOf(request.uri.toString(), request.destination.lastPathSegment))
        // The request is marked successful before the broadcast, so the completion handler sees a
        // finished download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Id 0 matches the request read above with getRequest(0).
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        waitFor { true }
        val install = shadowOf(app).nextStartedActivity
        // The installer is opened on the download's content address, with the APK mime type.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content://downloads/all_downloads/0"),
            listOf(install.action, install.type, install.dataString))
        // Opening the installer needs the install-packages permission declared in the manifest.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.REQUEST_INSTALL_PACKAGES in asked)
    }
}

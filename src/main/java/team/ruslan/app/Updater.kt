/*
 * Checks a remote JSON file for a newer build of the app and, if the user agrees, downloads and
 * installs it. check runs fetchVersion on a background thread, then posts the result to the main
 * looper. There the fetched versionCode is compared with the installed one: a higher one opens
 * showUpdateDialog, while an equal or lower one, or an error, shows a toast unless silent is set.
 * The caller's callback receives an UpdateOutcome in every case. The dialog's positive button
 * calls downloadAndInstall, which queues the APK with DownloadManager and hands the finished file
 * to installApk.
 */
package team.ruslan.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Проверка обновлений: тянет version.json и сравнивает versionCode.
 * Если на сервере свежее — показывает диалог и ставит APK через системный инсталлер.
 */
object Updater {

    /**
     * Parsed from the server JSON; changelog is an empty string when the key is absent.
     */
    data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String, val changelog: String)

    /** Результат проверки — отдаём вызывающему, чтобы он сам решил, нужно ли что-то делать. */
    sealed class UpdateOutcome {
        data class Available(val info: UpdateInfo) : UpdateOutcome()
        object UpToDate : UpdateOutcome()
        data class Failed(val message: String) : UpdateOutcome()
    }

    private const val VERSION_URL = "https://api.aurora.example/version.json"
    private const val TIMEOUT_MS = 15000

    /**
     * longVersionCode is cut to Int, and any lookup failure yields 0, so any positive server
     * versionCode then counts as newer (for example, server 5 > 0 opens the dialog).
     */
    private fun currentVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
    } catch (_: Throwable) { 0 }

    /**
     * Used only for the dialog text; both a null versionName and a failed lookup give "?".
     */
    private fun currentVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (_: Throwable) { "?" }

    /** Опциональный [onResult] вызывается на UI-потоке. */
    fun check(context: Context, silent: Boolean = false, onResult: ((UpdateOutcome) -> Unit)? = null) {
        Thread {
            // Catches every throwable from the network call or JSON parsing, including the "HTTP
            // code" exception, so the worker thread ends normally and the error reaches onFailure.
            val result = runCatching { fetchVersion() }
            // Toasts, dialogs and the callback must run on the UI thread, so the result is posted
            // to the main looper rather than handled here.
            Handler(Looper.getMainLooper()).post {
                result.fold(
                    onSuccess = { info ->
                        val current = currentVersionCode(context)
                        if (info.versionCode > current) {
                            // The dialog is shown before the callback runs, so Available is
                            // reported even if the user then taps "Позже".
                            showUpdateDialog(context, info)
                            onResult?.invoke(UpdateOutcome.Available(info))
                        } else {
                            // Equal codes count as current: server 12 and installed 12 give this
                            // branch.
                            if (!silent) Toast.makeText(context, "Обновлений нет (текущая $current)", Toast.LENGTH_SHORT).show()
                            onResult?.invoke(UpdateOutcome.UpToDate)
                        }
                    },
                    onFailure = { e ->
                        val message = e.message ?: "неизвестная ошибка"
                        if (!silent) Toast.makeText(context, "Не удалось проверить обновление: $message", Toast.LENGTH_SHORT).show()
                        onResult?.invoke(UpdateOutcome.Failed(message))
                    },
                )
            }
        }.start()
    }

    /**
     * Blocking network call; check only invokes it from its background thread.
     */
    private fun fetchVersion(): UpdateInfo {
        // The system property "ruslan.update.url" points the check at another server (the start sets it).
        val conn = (URL(System.getProperty("ruslan.update.url") ?: VERSION_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS; requestMethod = "GET"
            setRequestProperty("User-Agent", Gateway.USER_AGENT)
        }
        try {
            val code = conn.responseCode
            // Any status outside 2xx, such as 404, becomes a failure with the message "HTTP 404".
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // getInt and getString throw if versionCode, versionName or url is missing or
            // mistyped, and check turns that into Failed.
            val json = JSONObject(body)
            return UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                url = json.getString("url"),
                changelog = json.optString("changelog", ""),
            )
        } finally {
            // Runs on both success and exception, so the connection is released either way.
            conn.disconnect()
        }
    }

    private fun showUpdateDialog(context: Context, info: UpdateInfo) {
        val message = buildString {
            append("Текущая версия: ").append(currentVersionName(context)).append('\n')
            append("Новая версия: ").append(info.versionName).append("\n\n")
            if (info.changelog.isNotBlank()) append(info.changelog).append("\n\n")
            append("Скачать и установить?")
        }
        AlertDialog.Builder(context)
            .setTitle("Доступно обновление")
            .setMessage(message)
            .setPositiveButton("Обновить") { _, _ -> downloadAndInstall(context, info) }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun downloadAndInstall(context: Context, info: UpdateInfo) {
        // The name depends only on versionName, so downloading the same version again targets the
        // same file.
        val fileName = "aurora-app-${info.versionName}.apk"
        // предыдущий скачанный APK с тем же именем удаляем
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val staleFile = File(dir, fileName)
        // Deleting first frees the destination name for the new download.
        if (staleFile.exists()) staleFile.delete()
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(info.url))
            .setTitle("Аврора ${info.versionName}")
            .setDescription("Скачивание обновления…")
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        // The returned id is the only link between this request and its completion broadcast.
        val downloadId = dm.enqueue(request)
        // По окончании — открываем APK стандартным установщиком.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // The completion broadcast is sent for every finished download, so other ids are
                // ignored.
                if (finishedId != downloadId) return
                // Unregistering first means this receiver acts on at most one completion.
                ctx.unregisterReceiver(this)
                // Null when the download did not produce a file, which leads to the error toast.
                val fileUri = dm.getUriForDownloadedFile(finishedId)
                if (fileUri != null) {
                    installApk(ctx, fileUri)
                } else {
                    Toast.makeText(ctx, "Ошибка: файл не найден", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The app context keeps the receiver past this screen's life, until the download ends.
        context.applicationContext.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        Toast.makeText(context, "Скачивание началось…", Toast.LENGTH_SHORT).show()
    }

    /** Открывает APK стандартным системным установщиком. */
    internal fun installApk(context: Context, fileUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "application/vnd.android.package-archive")
            // Needed because ctx may be a non-activity context, such as the application context
            // used for registration.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI that DownloadManager returned.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If starting the installer throws, for example because no activity handles the intent, a
        // toast reports it.
        runCatching { context.startActivity(intent) }.onFailure {
            Toast.makeText(context, "Не удалось запустить установщик", Toast.LENGTH_SHORT).show()
        }
    }
}

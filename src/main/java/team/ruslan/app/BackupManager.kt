/*
 * Packs filesDir into a zip in cacheDir on a background thread, then has DeviceBridge copy it to
 * Downloads and open the share sheet. A summary or error message is sent to onDone on the main
 * thread. Directories named in EXCLUDE_DIRS are pruned at any depth, and files are dropped by
 * suffix. EXCLUDE_FILES is matched against the path relative to filesDir, so only the top-level
 * config.json and .gitignore are skipped.
 */
package team.ruslan.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Бэкап: заархивировать песочницу filesDir в ZIP, скопировать его в Download
 * и открыть системный «Поделиться».
 *
 * Исключения: служебные каталоги (.git, .snapshots, cache, __pycache__, logs,
 * _pocket_templates), временные файлы; секреты (config.json) бэкапом не переносятся.
 */
object BackupManager {
    const val ZIP_NAME = "ruslan-backup.zip"

    private val EXCLUDE_DIRS = setOf(".git", ".snapshots", "cache", "__pycache__",
        "logs", "_pocket_templates")
    private val EXCLUDE_FILES = setOf("config.json", ".gitignore")
    private val EXCLUDE_SUFFIX = listOf(".tmp", ".part", ".lock")

    /** ZIP в Download + системный «Поделиться». onDone — короткий отчёт/ошибка в UI. */
    fun export(activity: Activity, onDone: (String) -> Unit) {
        // Toast must be shown from a looper thread, so it is posted to the main looper rather than
        // shown directly.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(activity, "Упаковываю песочницу…", Toast.LENGTH_SHORT).show()
        }
        Thread {
            // Any exception from zipping, saving or sharing is caught here and turned into an
            // "ошибка" message for onDone.
            val result = runCatching { buildZip(activity) }
            Handler(Looper.getMainLooper()).post {
                result.onSuccess(onDone).onFailure {
                    onDone("ошибка: ${it.javaClass.simpleName}: ${it.message}")
                }
            }
        }.start()
    }

    private fun buildZip(activity: Activity): String {
        val root = activity.filesDir
        // Every export writes to the same cache path, replacing the previous archive.
        val out = File(activity.cacheDir, ZIP_NAME)
        var files = 0
        var skippedDirs = 0
        out.outputStream().buffered().also { buf ->
            ZipOutputStream(buf).use { zip ->
                zip.setMethod(ZipEntry.DEFLATED)
                root.walkTopDown()
                    // onEnter: вернул false — каталог не заходим (не размечаем
                    // каждый файл внутри). Считаем исключённые корни для отчёта.
                    .onEnter { dir ->
                        val name = dir.name
                        // A pruned directory is counted once and its contents are never visited,
                        // so a skipped folder with many files adds just one to skippedDirs.
                        val skip = name in EXCLUDE_DIRS
                        if (skip) skippedDirs++
                        !skip
                    }
                    .filter { it.isFile }
                    .filter { f -> EXCLUDE_SUFFIX.none { f.name.endsWith(it) } }
                    .filter { f -> f.relativeTo(root).path !in EXCLUDE_FILES }
                    .forEach { f ->
                        val rel = f.relativeTo(root).path
                        // Файл, который не удалось прочитать, пропускается без счёта.
                        runCatching {
                            // Entry names come from relativeTo and use '/' on Android, so the
                            // archive keeps the sandbox folder layout.
                            // The file is opened before its entry is made, so one that can't be
                            // opened leaves no empty entry behind.
                            f.inputStream().buffered().use {
                                zip.putNextEntry(ZipEntry(rel))
                                it.copyTo(zip)
                            }
                            zip.closeEntry()
                            files++
                        }
                    }
            }
        }
        // These calls run only after use has closed the zip, so they see a finished archive.
        DeviceBridge.saveToDownloads(out.absolutePath)
        DeviceBridge.shareFile(activity, out.absolutePath)
        AppLog.i("backup: zip $files файлов (пропущено каталогов: $skippedDirs)" +
            " -> ${out.length()} байт")
        return "в архив $files файл(ов), пропущено каталогов: $skippedDirs — открываю «Поделиться»"
    }

}

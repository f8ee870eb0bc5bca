/*
 * Shows the agent's exported files as a dialog list built from DeviceBridge.listExports, one
 * "name|size|time" line per file. Picking a file lets the user open, share or delete it. show
 * parses and labels the lines, offer acts on the chosen name through DeviceBridge, and a delete
 * reopens show so the list reflects the change.
 */
package team.ruslan.app

import android.app.Activity
import android.app.AlertDialog
import java.io.File

object AgentFiles {

    // Список файлов, которые агент сохранил в папку экспорта:
    // по тапу — открыть, поделиться или удалить.
    fun show(activity: Activity) {
        // Blank lines are dropped, so an empty or whitespace-only listing leads to the empty-state
        // dialog.
        val files = DeviceBridge.listExports().lineSequence().filter { it.isNotBlank() }.toList()
        if (files.isEmpty()) {
            AlertDialog.Builder(activity)
                .setTitle("Файлы агента")
                .setMessage("Пока пусто. Попроси агента что-нибудь составить и сохранить — " +
                    "файлы лягут в «Загрузки/Ruslan» и появятся здесь.")
                .setPositiveButton("Ок", null).show()
            return
        }
        // Строка листинга: имя|размер|время
        val labels = files.map { entry ->
            val parts = entry.split("|")
            // A missing or non-numeric size shows as 0 Б, and a missing time leaves the text after
            // the dot blank.
            val size = parts.getOrNull(1)?.toLongOrNull() ?: 0L
            "${parts[0]}\n${humanSize(size)} · ${parts.getOrNull(2) ?: ""}"
        }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle("Файлы агента (Загрузки/Ruslan)")
            .setItems(labels) { _, pick -> offer(activity, files[pick].split("|")[0]) }
            .show()
    }

    private fun offer(activity: Activity, name: String) {
        // Open and share use the full path under the export directory, while delete passes only
        // the name.
        val path = File(DeviceBridge.exportsDir(), name).absolutePath
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setItems(arrayOf("Открыть", "Поделиться", "Удалить")) { _, pick ->
                val result = when (pick) {
                    0 -> DeviceBridge.openFile(path)
                    1 -> DeviceBridge.shareFile(path)
                    else -> DeviceBridge.deleteExport(name)
                }
                // Whatever text DeviceBridge returns is only logged here.
                AppLog.i("файл $name: $result")
                // После удаления показываем обновлённый список.
                if (pick == 2) show(activity)
            }.show()
    }

    /**
     * Thresholds are binary. From 1_048_576 bytes the size shows one decimal in МБ, so 1572864
     * gives 1.5 МБ, with the separator following the default locale. From 1024 bytes it shows
     * whole КБ by integer division, so 1536 gives 1 КБ.
     */
    private fun humanSize(b: Long): String = when {
        b >= 1_048_576 -> "%.1f МБ".format(b / 1_048_576.0)
        b >= 1024 -> "${b / 1024} КБ"
        else -> "$b Б"
    }
}

/*
 * Shows the agent's skills in a dialog list built from DeviceBridge.listSkills, where each line is
 * split on '|' into a name and a description, with an add item appended at the end. Picking a
 * skill opens its SKILL.md text and offers a delete button. Picking the add item opens a form that
 * writes a new SKILL.md with a front-matter header. The list reopens after every delete or save.
 */
package team.ruslan.app

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

/**
 * UI списка скиллов: просмотр, удаление и ручное добавление SKILL.md
 * (filesDir/skills/<имя>/SKILL.md).
 */
object AgentSkills {

    fun show(activity: Activity) {
        // Blank lines are dropped, so indices 0 to lines.size - 1 of items map one-to-one onto
        // skill lines.
        val lines = DeviceBridge.listSkills().lineSequence().filter { it.isNotBlank() }.toList()
        val items = lines.map { line ->
            val (name, desc) = line.split("|").let { it[0] to it.getOrElse(1) { "" } }
            "$name\n$desc"
        } + "＋ Добавить скил"
        // The add item sits at index lines.size, just past the last skill, which is how the click
        // handler tells it apart; any other index maps back to lines and uses the text before the
        // first '|'.
        AlertDialog.Builder(activity)
            .setTitle("Скилы (чем научен агент)")
            .setItems(items.toTypedArray()) { _, which ->
                if (which == lines.size) addDialog(activity)
                else viewDialog(activity, lines[which].split("|")[0])
            }
            .show()
    }

    private fun viewDialog(activity: Activity, name: String) {
        val text = DeviceBridge.readSkill(name)
        val scroll = ScrollView(activity)
        scroll.addView(TextView(activity).apply {
            this.text = text; setTextIsSelectable(true)
            setPadding(40, 24, 40, 24); textSize = Ui.Ts.SECONDARY
        })
        // Delete logs whatever DeviceBridge.deleteSkill returns and reopens the list so the
        // removed skill is gone from it.
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setView(scroll)
            .setNeutralButton("Удалить") { _, _ ->
                AppLog.i(DeviceBridge.deleteSkill(name)); show(activity)
            }
            .setPositiveButton("Готово", null)
            .show()
    }

    private fun addDialog(activity: Activity) {
        val nameEd = EditText(activity).apply { hint = "Имя (латиницей: pitch-es)" }
        val descEd = EditText(activity).apply { hint = "Когда применять (одно предложение)" }
        val bodyEd = EditText(activity).apply {
            hint = "Инструкция для агента: шаги, шаблоны, правила"
            minLines = 6; gravity = Gravity.TOP
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 12, 40, 0)
            addView(nameEd); addView(descEd); addView(bodyEd)
        }
        AlertDialog.Builder(activity)
            .setTitle("Новый скилл")
            .setView(layout)
            .setPositiveButton("Сохранить") { _, _ ->
                val key = slugify(nameEd.text.toString())
                // A name with no Latin letters or digits, such as a Cyrillic one, slugifies to an
                // empty string; nothing is saved and the dialog just closes.
                if (key.isEmpty()) { AppLog.i("скилл без имени: ${nameEd.text}"); return@setPositiveButton }
                runCatching {
                    // mkdirs also creates the skills parent; an existing folder with the same slug
                    // is reused and its SKILL.md overwritten.
                    val dir = File(File(activity.filesDir, "skills"), key).apply { mkdirs() }
                    // With no description, the first non-blank body line, cut to 120 characters,
                    // is used; newlines are later replaced by spaces to keep the header value on
                    // one line.
                    val desc = descEd.text.toString().trim().ifEmpty {
                        bodyEd.text.toString().lineSequence()
                            .firstOrNull { it.isNotBlank() }?.take(120).orEmpty()
                    }
                    File(dir, "SKILL.md").writeText(
                        "---\nname: $key\ndescription: ${desc.replace("\n", " ")}\n---\n\n" +
                            bodyEd.text.toString().trim() + "\n")
                    AppLog.i("скилл сохранён: ${dir.absolutePath}/SKILL.md")
                }.onFailure { AppLog.e("скилл не сохранился", it) }
                // The list reopens whether saving succeeded or failed, and a failure is reported
                // only in the log.
                show(activity)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Example: " Pitch ES! " becomes "pitch es!", then "pitch-es-", then "pitch-es"; each run of
     * other characters collapses to one dash, and the result is capped at 48 characters.
     */
    private fun slugify(raw: String): String =
        raw.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(48)
}

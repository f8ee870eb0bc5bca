/*
 * Writes files into the app's storage before opening a screen, then checks three things. It checks
 * what the backup zip takes and how it is shared, what the workspace list leaves out, and how a
 * skill goes through the add, view and delete dialogs.
 */
package team.ruslan.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.ListView
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The files tab and the agent screen's skills dialog. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(FilesActivity::class.java).setup().get()

    /**
     * The first text of each row view built by the adapter stands for that row's name.
     */
    private fun rows(activity: FilesActivity): List<String> {
        val list = first(activity.window.decorView, ListView::class.java)!!
        return (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)).first() }
    }

    @Test
    fun backupZipsSandboxIntoDownloadsAndShares() {
        // Of these, only the memory file and the top-level note are expected in the zip; config,
        // logs and undo snapshots are left out.
        for (name in listOf("notes.txt", "config.json", "logs/agent.log", ".snapshots/t/manifest.json", "memory/USER.md"))
            File(app.filesDir, name).apply { parentFile!!.mkdirs(); writeText("x") }
        val activity = open()
        find(activity.window.decorView, "Экспортировать все данные (Zip)")!!.performClick()
        // Waiting for the share chooser gives the export time to finish before the zip is read.
        waitFor("share sheet") { shadowOf(activity).peekNextStartedActivity() != null }
        // The working copy of the zip is read from the cache folder under the shared name.
        val names = ZipFile(File(app.cacheDir, BackupManager.ZIP_NAME)).use { zip -> zip.entries().toList().map { it.name } }
        assertEquals(listOf("memory/USER.md", "notes.txt"), names.sorted())
        // A copy also goes to public Downloads through MediaStore, which shows up here as an
        // insert with that display name.
        assertTrue(shadowOf(app.contentResolver).insertStatements.any {
            it.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME) == BackupManager.ZIP_NAME
        })
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared address uses the share authority with a "c" segment for the cache folder.
        assertEquals(Uri.parse("content://team.ruslan.app.share/c/" + BackupManager.ZIP_NAME),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun workspaceLeavesOutUndoSnapshots() {
        // An undo snapshot holding its own copy of notes.txt and a manifest, next to the live
        // file.
        File(app.filesDir, ".snapshots/t/files").mkdirs()
        File(app.filesDir, ".snapshots/t/manifest.json").writeText("{}")
        File(app.filesDir, ".snapshots/t/files/notes.txt").writeText("старое")
        File(app.filesDir, "notes.txt").writeText("новое")
        val activity = open()
        find(activity.window.decorView, "Рабочая папка")!!.performClick()
        val shown = rows(activity)
        // Exactly one notes.txt is shown, so the snapshot copy is not merged into the list.
        assertTrue(shown.toString(), "notes.txt" in shown && "manifest.json" !in shown && shown.count { it == "notes.txt" } == 1)
    }

    @Test
    fun skillAddedThroughDialogIsListedShownAndDeleted() {
        val agent = Robolectric.buildActivity(AgentActivity::class.java).setup().get()
        tapMenu(agent, "Скилы")
        pickInDialog("＋ Добавить скил")
        val form = latestDialog().window!!.decorView
        // "Pitch ES" is stored as "pitch-es": lower case, with the space turned into a hyphen.
        input(form, "Имя (латиницей: pitch-es)")!!.setText("Pitch ES")
        input(form, "Когда применять (одно предложение)")!!.setText("когда просят питч")
        input(form, "Инструкция для агента: шаги, шаблоны, правила")!!.setText("1. Коротко.")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Each list item shows the skill name and its instruction on two lines.
        waitFor("list") { latestDialog().listView?.adapter?.getItem(0)?.toString() == "pitch-es\n1. Коротко." }
        pickInDialog("pitch-es")
        // The opened skill shows its file: a header with the description from the form, a closing
        // ---, a blank line, then the instruction.
        assertTrue(screen(latestDialog().window!!.decorView).contains("description: когда просят питч\n---\n\n1. Коротко."))
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Delete removes the whole skill folder, and the list drops back to a single entry.
        waitFor("deleted") { !File(app.filesDir, "skills/pitch-es").exists() }
        assertEquals(1, latestDialog().listView.adapter.count)

        val files = open()
        find(files.window.decorView, "Скилы")!!.performClick()
        tapMenu(files, "＋ Скилл")
        // Confirming the empty form must create nothing: no skill folder and no row in the files
        // tab.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals(0, File(app.filesDir, "skills").list()?.size ?: 0)
        assertEquals(emptyList<String>(), rows(files))
    }
}

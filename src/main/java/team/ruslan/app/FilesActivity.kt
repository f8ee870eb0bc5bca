/*
 * Shows the app's files as a tabbed list in four groups and lets the user open, share, delete or
 * edit them. onCreate builds the layout once and then calls reload, which redraws the tab strip,
 * rebuilds the rows for the current tab, refreshes the adapter, switches between the list and the
 * empty placeholder, and invalidates the options menu. The shared state is tab and rows. The
 * adapter and both click listeners read rows by position, so rows is only ever replaced inside
 * reload, right before the list is notified. A tap goes to offer, and every action that changes a
 * file ends by calling reload again.
 */
package team.ruslan.app

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * Все файлы агента в одном месте:
 *   • Экспорт   — файлы из папки экспорта
 *   • Рабочая   — остальные файлы приложения, свежие сверху
 *   • Скилы     — папки со SKILL.md
 *   • Память    — разрешённые файлы памяти
 *
 * Список; тап и долгий тап открывают действия над файлом.
 */
class FilesActivity : Activity() {

    private companion object {
        // ID пунктов ActionBar.Menu.
        const val MENU_REFRESH = 1
        /**
         * Added to the menu only while the skills tab is active; see onCreateOptionsMenu.
         */
        const val MENU_NEW_SKILL = 2

        // Группы вкладок.
        const val TAB_EXPORTS = 0
        /**
         * Tab indices follow the order of the labels passed to segmentedTabs in renderTabs. reload
         * sends any value other than 0, 1 or 2 to the memory group.
         */
        const val TAB_WORKSPACE = 1
        const val TAB_SKILLS = 2
        const val TAB_MEMORY = 3
    }

    /**
     * Current tab. It is changed by the tab strip callback and by newSkillDialog, and it is read
     * by reload, offer, confirmDelete and the options menu.
     */
    private var tab = TAB_EXPORTS
    /**
     * Snapshot shown by the adapter. reload replaces it as a whole and never changes it in place,
     * so positions from the click listeners index it directly.
     */
    private var rows: List<Row> = emptyList()

    /**
     * Assigned in onCreate before the first reload; reload touches all three views and would throw
     * if it ran earlier.
     */
    private lateinit var list: ListView
    private lateinit var empty: LinearLayout
    private lateinit var tabs: LinearLayout

    /**
     * One list entry. path is absolute and is what open, share and plain delete act on. deletable
     * decides whether Delete is offered. For memory files that don't exist yet, bytes and modified
     * are 0.
     */
    private data class Row(
        val name: String,
        val path: String,
        val bytes: Long,
        val modified: Long,
        val icon: Int,
        val deletable: Boolean,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        DeviceBridge.attach(this)
        Ui.applyTheme(this)
        title = "Файлы"
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BACKGROUND)
            setPadding(Ui.dp(this@FilesActivity, Ui.Sp.SCREEN_H), Ui.dp(this@FilesActivity, Ui.Sp.SCREEN_TOP), Ui.dp(this@FilesActivity, Ui.Sp.SCREEN_H), 0)
        }

        tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(tabs)

        /**
         * Runs a full export. The message from the callback is posted through runOnUiThread before
         * the Toast, so the callback may arrive on any thread.
         */
        val export = Button(this).apply {
            text = "Экспортировать все данные (Zip)"
            isAllCaps = false
            textSize = 14f
            setTextColor(Ui.ON_ACCENT)
            background = Ui.bubble(this@FilesActivity, Ui.NEON, Ui.Sp.RADIUS_CARD)
            setPadding(Ui.dp(this@FilesActivity, 14f), Ui.dp(this@FilesActivity, 10f), Ui.dp(this@FilesActivity, 14f), Ui.dp(this@FilesActivity, 10f))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@FilesActivity, Ui.Sp.CARD_GAP)
            }
            setOnClickListener {
                BackupManager.export(this@FilesActivity) { msg ->
                    runOnUiThread {
                        Toast.makeText(this@FilesActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        root.addView(export)

        /**
         * The transparent 8dp divider only adds space between the bubble rows. clipToPadding false
         * lets rows scroll through the top padding.
         */
        list = ListView(this).apply {
            setDivider(ColorDrawable(android.graphics.Color.TRANSPARENT))
            dividerHeight = Ui.dp(this@FilesActivity, Ui.Sp.CARD_GAP)
            cacheColorHint = android.graphics.Color.TRANSPARENT
            setPadding(0, Ui.dp(this@FilesActivity, 8f), 0, 0)
            clipToPadding = false
            // The adapter reads the rows field on every call instead of capturing a list, so
            // reassigning rows and calling notifyDataSetChanged is enough to refresh it.
            adapter = object : BaseAdapter() {
                override fun getCount() = rows.size
                override fun getItem(position: Int) = rows[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = rowView(rows[position], convertView)
            }
            // Tap and long tap both lead to offer. The long-click listener returns true to consume
            // the event, so no ordinary click follows it.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> offer(rows[position]) }
            onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
                offer(rows[position]); true
            }
        }
        /**
         * The list and the empty view each get weight 1 with full width. reload always hides one
         * of them, so the visible one takes all the height above the bottom bar.
         */
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        /**
         * Child 0 is the image and child 1 is the hint text; reload finds the hint by that index.
         */
        empty = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(Ui.dp(this@FilesActivity, 12f), 0, Ui.dp(this@FilesActivity, 12f), Ui.dp(this@FilesActivity, 24f))
            addView(ImageView(this@FilesActivity).apply { setImageResource(R.drawable.ic_knight); layoutParams = LinearLayout.LayoutParams(Ui.dp(this@FilesActivity, 72f), Ui.dp(this@FilesActivity, 72f)) })
            addView(TextView(this@FilesActivity).apply {
                // Holds the hint for the starting tab; reload replaces it whenever a tab comes up
                // empty.
                text = emptyHint()
                textSize = Ui.Ts.BODY; setTextColor(Ui.TEXT_MUTED); gravity = Gravity.CENTER
                setPadding(0, Ui.dp(this@FilesActivity, 14f), 0, 0)
            })
        }
        root.addView(empty, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        root.addView(Ui.bottomBar(this, "files"))

        Ui.applySystemBars(root)
        setContentView(root)
        /**
         * Must run after list, empty and tabs are assigned. It builds the tab strip and the first
         * rows.
         */
        reload()
    }

    // Мост служит экрану, который сейчас впереди.
    override fun onResume() {
        super.onResume()
        DeviceBridge.attach(this)
    }

    override fun onDestroy() {
        DeviceBridge.detach(this)
        super.onDestroy()
    }

    // Жест «назад» возвращает в чат.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Без анимации.
        startActivity(Intent(this, ChatActivity::class.java), ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle())
        // Turns off the closing transition as well, matching the zero animations passed to
        // startActivity.
        overridePendingTransition(0, 0)
        // Finishes this screen so it does not stay on the back stack under the chat.
        finish()
    }

    /**
     * Rebuilds the whole segmented control on every reload so the highlighted segment follows tab.
     * The callback stores the chosen index and then reloads.
     */
    private fun renderTabs() {
        tabs.removeAllViews()
        tabs.addView(
            Ui.segmentedTabs(
                this,
                listOf("Экспорт", "Рабочая папка", "Скилы", "Память"),
                tab,
            ) { i ->
                tab = i
                reload()
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }

    private fun reload() {
        renderTabs()
        // Each group reads the disk synchronously on the calling thread.
        rows = when (tab) {
            TAB_EXPORTS -> exports()
            TAB_WORKSPACE -> workspace()
            TAB_SKILLS -> skills()
            else -> memory()
        }
        (list.adapter as BaseAdapter).notifyDataSetChanged()
        list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // Подсказка пустого состояния зависит от вкладки.
        if (rows.isEmpty()) {
            // The as? cast yields null if child 1 is not a TextView, and in that case the hint
            // text stays as it was.
            (empty.getChildAt(1) as? TextView)?.text = emptyHint()
        }
        // The menu depends on the tab, so it is rebuilt after every reload.
        invalidateOptionsMenu()
    }

    private fun emptyHint(): String = when (tab) {
        TAB_EXPORTS -> "Пока пусто. Попроси агента что-нибудь составить и сохранить — файлы лягут в «Загрузки/Ruslan» и появятся здесь."
        TAB_WORKSPACE -> "Здесь файлы ядра: память, инструкции, черновики. Пока пусто — агент ещё ничего не записал."
        TAB_SKILLS -> "Нажми «＋ Скилл» сверху справа, или пришли агенту файл SKILL.md — он сам положит его куда надо."
        else -> "USER.md и MEMORY.md — твоя долговременная память. Пустые файлы создаются при первом сохранении."
    }

    // ---------- группы ----------

    private fun exports(): List<Row> = dirRows(File(DeviceBridge.exportsDir()), true)

    /**
     * Walks filesDir down to depth 3, where filesDir itself is depth 0. For example, a/b/c.txt is
     * listed but a/b/c/d.txt is not. Returning false from onEnter skips a skipped directory
     * together with its whole subtree. The same names are also filtered out as file names. Sorting
     * gathers every walked file, and take then keeps the 200 newest.
     */
    private fun workspace(): List<Row> {
        val skip = setOf("Ruslan", "skills", "cache", "code_cache", ".git", ".snapshots", "__pycache__", "_pocket_templates")
        val files = filesDir.walkTopDown()
            .maxDepth(3)
            // Пропущенные папки не обходятся.
            .onEnter { !(it.isDirectory && it.name in skip) }
            .filter { it.isFile && !it.isHidden && it.name !in skip }
            .sortedByDescending { it.lastModified() }
            .take(200)
        // These rows are never deletable, so this tab offers no Delete action.
        return files.map { rowFor(it, false) }.toList()
    }

    /**
     * Lists only immediate subfolders of filesDir/skills that contain a SKILL.md file, newest
     * SKILL.md first. If the folder is missing, listFiles returns null and the list is empty. Each
     * row points at SKILL.md, so open, share and delete act on that file, not on the folder. A
     * folder without SKILL.md drops out of this list.
     */
    private fun skills(): List<Row> {
        val dir = File(filesDir, "skills")
        return dir.listFiles()
            ?.filter { it.isDirectory && File(it, "SKILL.md").isFile }
            ?.sortedByDescending { File(it, "SKILL.md").lastModified() }
            ?.map { skillDir ->
                Row(skillDir.name, File(skillDir, "SKILL.md").absolutePath, File(skillDir, "SKILL.md").length(), File(skillDir, "SKILL.md").lastModified(), R.drawable.ic_skill, true)
            }
            ?: emptyList()
    }

    /**
     * Always yields one row per allowed name, sorted alphabetically, whether or not the file
     * exists. A missing file gets size 0 and time 0. These rows are not deletable; tapping one
     * opens the editor instead.
     */
    private fun memory(): List<Row> {
        val mdir = File(filesDir, "memory")
        return DeviceBridge.ALLOWED_MEMORY_FILES.sorted().map { name ->
            val f = File(mdir, name)
            Row(name, f.absolutePath, if (f.isFile) f.length() else 0L, if (f.isFile) f.lastModified() else 0L, R.drawable.ic_doc, false)
        }
    }

    /**
     * Reads one level only, with no recursion. Hidden files and subfolders are dropped and the
     * rest are ordered newest first. A missing directory gives an empty list.
     */
    private fun dirRows(dir: File, deletable: Boolean): List<Row> {
        if (!dir.isDirectory) return emptyList()
        return dir.listFiles()
            ?.filter { it.isFile && !it.isHidden }
            ?.sortedByDescending { it.lastModified() }
            ?.map { rowFor(it, deletable) } ?: emptyList()
    }

    private fun rowFor(f: File, deletable: Boolean): Row {
        return Row(f.name, f.absolutePath, f.length(), f.lastModified(), iconFor(f.name), deletable)
    }

    /**
     * Takes the text after the last dot and lowercases it with Locale.ROOT. For example,
     * "Photo.JPG" gives "jpg" and ic_image, and "a.tar.gz" gives "gz" and ic_archive. A name
     * without a dot gives "" and the generic ic_tab_files.
     */
    private fun iconFor(name: String): Int {
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            "png", "jpg", "jpeg", "webp", "heic", "gif" -> R.drawable.ic_image
            "zip", "tar", "gz", "7z", "rar", "apk" -> R.drawable.ic_archive
            "mp3", "wav", "ogg", "m4a", "aac", "opus" -> R.drawable.ic_audio
            "md", "txt", "pdf", "doc", "docx", "xls", "xlsx", "csv" -> R.drawable.ic_doc
            "kt", "py", "js", "ts", "json", "yml", "yaml", "sh", "toml", "kts" -> R.drawable.ic_code
            else -> R.drawable.ic_tab_files
        }
    }

    // ---------- строка ----------

    private class Holder(val icon: ImageView, val name: TextView, val meta: TextView)

    /**
     * Reuses convert only when it is a LinearLayout tagged with a Holder. Otherwise it builds the
     * row as icon, text column and chevron. Either way it then binds the icon, name and meta from
     * r.
     */
    private fun rowView(r: Row, convert: View?): View {
        val ctx = this
        val holder: Holder
        val view: LinearLayout
        if (convert is LinearLayout && convert.tag is Holder) {
            view = convert
            holder = convert.tag as Holder
        } else {
            view = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = Ui.bubble(ctx, Ui.BUBBLE, Ui.Sp.RADIUS_CARD)
                setPadding(Ui.dp(ctx, Ui.Sp.CARD_PAD_H), Ui.dp(ctx, Ui.Sp.CARD_PAD_V), Ui.dp(ctx, Ui.Sp.CARD_PAD_H), Ui.dp(ctx, Ui.Sp.CARD_PAD_V))
                // ListView children need AbsListView.LayoutParams rather than LinearLayout ones.
                layoutParams = rowLayoutParams()
            }
            val icon = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 30f), Ui.dp(ctx, 30f)).apply { marginEnd = Ui.dp(ctx, 12f) }
            }
            val text = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Weight 1 lets the text column take the free width and pushes the chevron to the
                // end.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val name = TextView(ctx).apply {
                textSize = Ui.Ts.H2; typeface = Typeface.DEFAULT_BOLD; setTextColor(Ui.TEXT); maxLines = 2
            }
            val meta = TextView(ctx).apply {
                textSize = Ui.Ts.SECONDARY; setTextColor(Ui.TEXT_MUTED)
                setPadding(0, Ui.dp(ctx, 2f), 0, 0)
            }
            val chev = ImageView(ctx).apply {
                setImageResource(R.drawable.ic_open)
                layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 20f), Ui.dp(ctx, 20f)).apply { marginStart = Ui.dp(ctx, 8f) }
            }
            text.addView(name); text.addView(meta)
            view.addView(icon); view.addView(text); view.addView(chev)
            holder = Holder(icon, name, meta)
            // The tag keeps the holder so a recycled row skips the lookup and rebuild.
            view.tag = holder
        }
        holder.icon.setImageResource(r.icon)
        holder.name.text = r.name
        val size = humanSize(r.bytes)
        /**
         * A time from today shows as "сегодня" plus the time only. Any other day shows date, year
         * and time.
         */
        val date = if (DateUtils.isToday(r.modified))
            "сегодня " + DateUtils.formatDateTime(this, r.modified, DateUtils.FORMAT_SHOW_TIME)
        else DateUtils.formatDateTime(this, r.modified, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME)
        /**
         * Produces text such as "2.4 МБ · сегодня 14:05".
         */
        holder.meta.text = "$size · $date"
        return view
    }

    private fun rowLayoutParams() = AbsListView.LayoutParams(
        AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.WRAP_CONTENT,
    )

    /**
     * Uses binary units. 2_500_000 / 1_048_576 ≈ 2.38 gives "2.4 МБ", with the default locale's
     * decimal sign. The KB branch divides integers, so 1536 gives "1 КБ". 1023 gives "1023 Б".
     */
    private fun humanSize(bytes: Long): String = when {
        bytes >= 1_048_576 -> "%.1f МБ".format(bytes / 1_048_576.0)
        bytes >= 1024 -> "${bytes / 1024} КБ"
        else -> "$bytes Б"
    }

    // ---------- действия ----------

    private fun offer(r: Row) {
        // The memory tab skips the action dialog and goes straight to the editor.
        if (tab == TAB_MEMORY) {
            openMemoryEditor(r.name)
            return
        }
        // The handler matches the chosen label text, not its index, so leaving out Delete does not
        // shift the other actions.
        val items = mutableListOf("Открыть", "Поделиться")
        if (r.deletable) items.add("Удалить")
        items.add("Путь к файлу")

        AlertDialog.Builder(this)
            .setTitle(r.name)
            .setItems(items.toTypedArray()) { _, i ->
                when (items[i]) {
                    "Открыть" -> AppLog.i(DeviceBridge.openFile(r.path))
                    "Поделиться" -> AppLog.i(DeviceBridge.shareFile(r.path))
                    "Удалить" -> confirmDelete(r)
                    else -> {
                        // The remaining item, "Путь к файлу", only writes the path to the log.
                        AppLog.i("путь: ${r.path}")
                    }
                }
            }
            .show()
    }

    /**
     * Loads the current text into a multi-line monospace field inside a ScrollView. Save writes
     * the whole text back, logs the result and reloads so the size and date refresh.
     */
    private fun openMemoryEditor(fileName: String) {
        val raw = DeviceBridge.readMemory(fileName)
        val ctx = this
        val field = EditText(ctx).apply {
            // Places the cursor at the end of the existing text.
            setText(raw); setSelection(raw.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            gravity = Gravity.TOP or Gravity.START
            minLines = 10
            setTextColor(Ui.TEXT); textSize = 14f; typeface = Typeface.MONOSPACE
            setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 12f), Ui.dp(ctx, 12f), Ui.dp(ctx, 12f))
        }
        val scroll = ScrollView(ctx).apply {
            isFillViewport = true
            addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Caps the field at half the screen height; for example, 2400 px gives 1200 px, and
            // taller text scrolls.
            field.maxHeight = (ctx.resources.displayMetrics.heightPixels * 0.5f).toInt()
            val m = Ui.dp(ctx, 16f); setPadding(m, m, m, m)
        }
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("Редактирование: $fileName")
            .setView(scroll)
            .setPositiveButton("Сохранить") { _, _ ->
                val result = DeviceBridge.writeMemory(fileName, field.text.toString())
                AppLog.i(result)
                reload()
            }
            .setNegativeButton("Отмена", null)
            .create()
        // Клавиатура показывается сразу и сжимает окно, поле получает себе место.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // Sets the width once the dialog is showing, at 95% of the screen width; for example, 1080
        // px gives 1026 px.
        dialog.setOnShowListener {
            dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.95f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }

    /**
     * On the exports tab the file is removed by name through DeviceBridge.deleteExport. On other
     * tabs the file at path is deleted directly. A false return or a thrown exception becomes an
     * error string, which is logged before reload.
     */
    private fun confirmDelete(r: Row) {
        AlertDialog.Builder(this)
            .setTitle("Удалить ${r.name}?")
            .setMessage("Файл уйдёт из приложения. Копия в «Загрузках/Ruslan» останется.")
            .setPositiveButton("Удалить") { _, _ ->
                val result = if (tab == TAB_EXPORTS) DeviceBridge.deleteExport(r.name)
                    else runCatching { if (File(r.path).delete()) "удалил ${r.name}" else "ошибка: не удалился" }.getOrElse { "ошибка: ${it.message}" }
                AppLog.i(result)
                reload()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ---------- меню ----------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Refresh is always present. New skill appears only on the skills tab; reload invalidates
        // the menu so this runs again after every tab change.
        menu.add(0, MENU_REFRESH, 0, "Обновить")
        if (tab == TAB_SKILLS) menu.add(0, MENU_NEW_SKILL, 0, "＋ Скилл")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow only finishes, while the back gesture starts ChatActivity first.
            android.R.id.home -> { finish(); true }
            MENU_REFRESH -> { reload(); true }
            MENU_NEW_SKILL -> { newSkillDialog(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun newSkillDialog() {
        // Converts 16dp to pixels by hand; for example, at density 2.75 it gives 44 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
        }
        val nameField = EditText(this).apply {
            hint = "Название, напр. «Отчёт по чартеру»"
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
        }
        val descField = EditText(this).apply {
            hint = "Когда применять (одна строка)"
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
        }
        root.addView(nameField); root.addView(descField)
        AlertDialog.Builder(this)
            .setTitle("Новый скилл")
            .setView(root)
            .setPositiveButton("Создать") { _, _ ->
                val result = DeviceBridge.newSkill(nameField.text.toString(), descField.text.toString())
                AppLog.i(result)
                // Switches to the skills tab before reload so the new skill folder shows once it
                // has a SKILL.md.
                tab = TAB_SKILLS
                reload()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}

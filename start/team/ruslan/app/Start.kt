/*
 * The start (README, ./start.sh): runs the app under Robolectric, its host here, from ChatActivity
 * and does a person's part from standard input, one step a line. A plain line is typed into the
 * screen's input and sent; ":send", ":tab", ":tap", ":type", ":hold-mic", ":pick", ":sms", ":back",
 * ":screen" and ":wait" are the other steps (see help). After each step it prints the texts on
 * screen, the front screen's dialogs included. The phone's own parts are in Phone.kt. It is no test:
 * it lives outside src/test and the surefire run, and JUnit only hands it Robolectric's sandbox.
 */
package team.ruslan.app

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Gives the session a plain main entry point: it runs the session class through JUnit and turns
 * the result into the process exit code, which is 0 only when the run succeeded.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // Running Session through JUnitCore lets RobolectricTestRunner build its sandbox and load
        // the app before run() is called.
        val result = JUnitCore().run(Session::class.java)
        // Each failure's stack trace goes to standard error, which keeps it apart from the screen
        // text printed on standard output.
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * Native graphics mode lets screenshot() draw real pixels. The qualifiers fix a Russian locale and
 * a 400×780dp screen, and every step looks for Russian labels such as «Сообщение», «Отправить» and
 * «Голос».
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "ru-w400dp-h780dp")
class Session {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The controller is replaced whenever followActivities() brings up another screen or reopens
     * the chat, so the activity getter always reads the current front screen.
     */
    private lateinit var controller: ActivityController<out Activity>
    private val activity: Activity get() = controller.get()
    /**
     * Counts the toasts already reported. printScreen() prints only the latest toast when the
     * count has grown, so two toasts shown between prints appear as one line.
     */
    private var toasts = 0
    /**
     * Holds the last permission request that was answered, compared by identity. The shadow keeps
     * returning the same request on every tick, so this field lets each request be answered only
     * once.
     */
    private var lastPermissionRequest: Any? = null

    /**
     * trimMargin() strips everything up to and including each leading '|', which leaves the
     * left-aligned help text.
     */
    private val help = """
        |строка текста        — набрать в поле ввода и отправить, дождаться ответа
        |:send ТЕКСТ          — отправить и не ждать ответа (затем можно :tap Стоп)
        |:tab chat|agent|files|settings
        |:tap ТЕКСТ           — нажать вид, ссылку, пункт диалога, кнопку или пункт меню с этим текстом
        |:type ПОЛЕ=ЗНАЧЕНИЕ  — ввести текст в поле по подсказке или подписи
        |:hold-mic FILE.wav   — держать микрофон, пока звучит WAV (16 кГц, моно, 16 бит)
        |:pick FILE           — ответить выбору картинки
        |:sms НОМЕР ТЕКСТ     — на телефон приходит SMS
        |:back  :screen ИМЯ  :wait СЕКУНДЫ  :help  :quit""".trimMargin()

    @Test
    fun run() {
        // The camera, the SMS service and the inbox provider must exist before the activity is
        // built, because the app may reach for them while it starts.
        Phone.setUp(app)
        controller = Robolectric.buildActivity(ChatActivity::class.java).setup()
        println(help)
        // Startup gets up to 30 seconds to finish its work before the first screen is printed.
        settle(30)
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            // A null line means standard input has ended, and that stops the session the same way
            // :quit does.
            val line = input.readLine() ?: break
            if (line.isBlank()) continue
            if (line.trim() == ":quit") break
            println(">> $line")
            // A failing step only prints its message after "!!". The loop carries on, and the
            // screen is still printed after it.
            try {
                step(line.trim())
            } catch (e: Exception) {
                println("!! ${e.message ?: e.javaClass.simpleName}")
            }
            printScreen()
        }
        // The front activity is taken through pause, stop and destroy in that order once the loop
        // is left.
        controller.pause().stop().destroy()
    }

    private fun step(line: String) {
        // The command is the text before the first space, and the argument is the trimmed rest, or
        // empty when there is no space. For example, ":type Ключ=abc" gives ":type" and
        // "Ключ=abc". A plain line such as "привет мир" gives "привет", which does not start with
        // ':', so the whole line is sent.
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (cmd) {
            ":help" -> println(help)
            ":tab" -> tapIn(activity.window.decorView, mapOf("chat" to "Чат", "agent" to "Агент",
                "files" to "Файлы", "settings" to "Настройки")[arg] ?: error("нет вкладки $arg"))
            ":tap" -> tap(arg)
            ":type" -> type(arg.substringBefore('='), arg.substringAfter('=', ""))
            ":hold-mic" -> holdMic(File(arg))
            ":pick" -> pick(File(arg))
            ":sms" -> Phone.receiveSms(app, arg.substringBefore(' '), arg.substringAfter(' ', ""))
                .also { println("[система] пришло SMS от ${arg.substringBefore(' ')}") }
            ":back" -> back()
            ":screen" -> screenshot(arg.ifEmpty { "screen" })
            ":wait" -> run(arg.toDouble())
            ":send" -> { sendText(arg); run(0.2); return }
            else -> if (line.startsWith(":")) error("не знаю шаг $cmd (:help)") else sendText(line)
        }
        // Every step except :send waits up to 600 seconds for the app to settle. :send returns
        // after 0.2 seconds, which leaves the reply running so the next step can tap «Стоп».
        settle(600)
    }

    // ---------- шаги ----------

    private fun sendText(text: String) {
        val root = activity.window.decorView
        // Only visible views are searched, so the chat input must be on the current screen.
        // Dialogs are not searched here.
        val field = views(root).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == "Сообщение" }
            ?: error("на этом экране нет поля для сообщения")
        field.setText(text)
        // tapIn() is called with fail left at true, so it raises an error when no «Отправить» view
        // exists.
        tapIn(root, "Отправить")
    }

    /** Back closes the top dialog first, as on a phone. */
    @Suppress("DEPRECATION")
    private fun back() = dialogs().lastOrNull()?.onBackPressed() ?: activity.onBackPressed()

    private fun tap(label: String) {
        // Shown dialogs are searched newest first, so the topmost dialog wins over older ones and
        // over the screen beneath.
        for (d in dialogs().reversed()) {
            if (tapIn(d.window!!.decorView, label, fail = false)) return
        }
        if (tapIn(activity.window.decorView, label, fail = false)) return
        // As a last resort, a fresh options menu is built on every call and searched by exact
        // title.
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        val item: MenuItem? = (0 until menu.size()).map(menu::getItem).firstOrNull { it.title.toString() == label }
        if (item != null) { activity.onOptionsItemSelected(item); return }
        error("не нашёл «$label»")
    }

    /** Clicks the view with this text (exact, else containing it), a list row included. */
    private fun tapIn(root: View, label: String, fail: Boolean = true): Boolean {
        // The first pass looks for exact text, and the second pass looks for text that contains
        // the label.
        val all = views(root)
        for (exact in listOf(true, false)) {
            val match = { t: CharSequence? -> t != null && (if (exact) t.toString() == label else t.contains(label)) }
            // Links are tried only in the contains pass, so a view whose whole text equals the
            // label wins over a link inside a longer text.
            if (!exact && all.any { it is TextView && touchLink(it, label) }) return true
            all.filterIsInstance<ListView>().forEach { list ->
                for (i in 0 until (list.adapter?.count ?: 0)) {
                    // Each row is built fresh through the adapter, because views() treats a
                    // ListView as one leaf and never reads its children.
                    val row = list.adapter.getView(i, null, list)
                    if (views(row).any { it is TextView && match(it.text) }) {
                        list.performItemClick(row, i, list.adapter.getItemId(i)); return true
                    }
                }
            }
            // EditTexts are skipped so that a field holding the typed label is never tapped in
            // place of a real control.
            val v = all.firstOrNull { it is TextView && it !is EditText && match(it.text) } ?: continue
            var target: View? = v
            // The search climbs to the nearest clickable ancestor, such as a row container around
            // a caption. When no ancestor is clickable, the text view itself is clicked.
            while (target != null && !target.isClickable) target = target.parent as? View
            (target ?: v).performClick()
            return true
        }
        if (fail) error("не нашёл «$label»")
        return false
    }

    /** A link inside a text is touched where it stands, as a finger would. */
    private fun touchLink(tv: TextView, label: String): Boolean {
        // A link is only touched when the text is Spanned, the label occurs in it, the view has a
        // layout, and a ClickableSpan covers the label.
        val text = tv.text as? Spanned ?: return false
        val at = text.indexOf(label)
        val layout = tv.layout
        if (at < 0 || layout == null || text.getSpans(at, at + label.length, ClickableSpan::class.java).isEmpty()) return false
        // x lies at the label's middle character: a label starting at offset 10 with 6 characters
        // gives offset 13. The padding converts layout coordinates into view coordinates.
        val x = layout.getPrimaryHorizontal(at + label.length / 2) + tv.totalPaddingLeft
        // y sits 2 pixels above the baseline of the label's first line, which keeps the point
        // inside that line of text.
        val y = layout.getLineBaseline(layout.getLineForOffset(at)) + tv.totalPaddingTop - 2f
        val down = SystemClock.uptimeMillis()
        tv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // The down and up events are 50 ms apart at the same point, which the view reads as a tap.
        tv.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        return true
    }

    private fun type(label: String, value: String) {
        // The topmost dialog is searched first and the activity last, as in tap().
        val roots = dialogs().reversed().map { it.window!!.decorView } + activity.window.decorView
        for (root in roots) {
            val all = views(root)
            // A hint that equals the label wins. Failing that, a caption whose text equals the
            // label is found, and the first EditText after it in traversal order is used. drop(at)
            // keeps the caption itself, but the caption is never an EditText.
            val field = all.filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }
                ?: all.indexOfFirst { it is TextView && it !is EditText && it.text.toString() == label }
                    .takeIf { it >= 0 }?.let { at -> all.drop(at).firstOrNull { it is EditText } as EditText? }
            if (field != null) { field.setText(value); return }
        }
        error("нет поля «$label»")
    }

    /** The WAV's samples feed the microphone in real time while the mic button is held. */
    private fun holdMic(wav: File) {
        val bytes = wav.readBytes()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // WAV chunks start after the 12-byte RIFF header. Each chunk has a 4-byte id and a
        // little-endian 4-byte size, and the loop hops from chunk to chunk until it reaches
        // "data".
        var at = 12
        while (at + 8 <= bytes.size && String(bytes, at, 4) != "data") at += 8 + buf.getInt(at + 4)
        require(at + 8 <= bytes.size) { "в ${wav.name} нет блока data" }
        // The sample count is capped at the bytes the file actually holds after the data chunk's
        // header.
        val samples = ByteBuffer.wrap(bytes, at + 8, minOf(buf.getInt(at + 4), bytes.size - at - 8))
            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var lastRead = System.currentTimeMillis()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                lastRead = System.currentTimeMillis()
                val n = minOf(size, samples.remaining())
                // Each read sleeps for the time its samples last at 16 kHz, so 1600 samples take
                // 100 ms. Once the samples are used up, reads return 0 after 20 ms.
                Thread.sleep(if (n == 0) 20L else n * 1000L / 16000)
                samples.get(a, offset, n)
                return n
            }
        })
        // The mic view is found by its exact text «Голос». first() throws when no such view
        // exists.
        val mic = views(activity.window.decorView).first { it is TextView && it.text.toString() == "Голос" }
        val down = SystemClock.uptimeMillis()
        mic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Held until the WAV ends, or until the recorder stops reading (its length cap).
        while (samples.hasRemaining() && System.currentTimeMillis() - lastRead < 1000) run(0.1)
        // An extra 0.2 seconds passes before the finger lifts.
        run(0.2)
        // The up event reuses the down time, so the app sees one press from start to end.
        mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    private fun pick(file: File) {
        // The pending started-for-result request is taken off the queue. Without one, the step
        // fails.
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("выбор картинки не открыт")
        val uri = Uri.fromFile(file.absoluteFile)
        // The shadow resolver serves the file's bytes for this file URI when the app opens it.
        shadowOf(app.contentResolver).registerInputStream(uri, FileInputStream(file))
        // The result is matched to the request by its intent and carries the URI as data, as a
        // picker would return it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun screenshot(name: String) {
        val dm = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The screen is drawn first and dialogs follow in the order they were shown, so later
        // dialogs land on top.
        for (root in listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }) {
            // The screen fills the picture; a dialog takes its own size, centred on it.
            val mode = if (root === activity.window.decorView) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, mode),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, mode))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            canvas.save()
            // The screen fills the picture, so its offset is 0. A 600-pixel-wide dialog on a
            // 1000-pixel picture is shifted 200 pixels right.
            canvas.translate((dm.widthPixels - root.width) / 2f, (dm.heightPixels - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        // The file lands under ./screens relative to the working directory. PNG is lossless, so
        // the quality argument of 100 has no effect.
        val out = File("screens", "$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("снимок: ${out.absolutePath}")
    }

    // ---------- время, переходы, разрешения ----------

    /** Real time passes and the app's clock with it. */
    private fun run(seconds: Double) {
        // Each tick takes at least 25 ms, so the last tick can run a little past the end.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) tick()
    }

    private fun tick() {
        val before = System.currentTimeMillis()
        Thread.sleep(25)
        // The main looper's clock is advanced by the wall time that actually passed, which keeps
        // the app's clock in step with real time since Phone.setUp().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before))
        // Every tick also answers new screens and permission requests, fetches downloads, and
        // reports outgoing SMS.
        followActivities()
        grantPermissions()
        Phone.serveDownloads(app)
        Phone.sentSms()?.let { println("[система] отправлено SMS $it") }
    }

    /** Waits until no reply or status is under way and the screen stays still a moment. */
    private fun settle(maxSeconds: Int) {
        val end = System.currentTimeMillis() + maxSeconds * 1000L
        var last = ""
        var stillSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            tick()
            val now = allTexts().joinToString("\n")
            // The still-since time resets whenever any screen or dialog text changes.
            if (now != last) { last = now; stillSince = System.currentTimeMillis() }
            // A short text ending in "…" or a «Стоп» label on the activity counts as work under
            // way. Dialogs are not checked here.
            val working = views(activity.window.decorView).any {
                it is TextView && it.text.length < 40 && (it.text.endsWith("…") || it.text.toString() == "Стоп")
            }
            // Settling returns once nothing is working and the texts have been unchanged for more
            // than 800 ms. At maxSeconds it returns without error.
            if (!working && System.currentTimeMillis() - stillSince > 800) return
        }
    }

    /** A screen the app starts is built and shown; anything else is what the system would open. */
    private fun followActivities() {
        val next = shadowOf(activity).peekNextStartedActivity()
        // Permission requests are only taken off the queue here. grantPermissions() answers them.
        if (next?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            shadowOf(activity).nextStartedActivity
        } else if (next != null && next.component?.packageName == app.packageName) {
            shadowOf(activity).nextStartedActivity
            // As on a phone: the screen being left pauses first, then the next one comes up.
            val old = controller.pause()
            @Suppress("UNCHECKED_CAST")
            controller = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
            old.stop()
            // The old screen is destroyed only when it is finishing. Otherwise it stays stopped,
            // and the controller no longer refers to it.
            if (old.get().isFinishing) close(old)
        } else if (next != null) {
            shadowOf(activity).nextStartedActivity
            // For a chooser, the wrapped intent is printed instead of the chooser itself.
            val inner = next.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: next
            println("[система] ${next.action}: ${inner.action} ${inner.data ?: ""} ${inner.type ?: ""} " +
                (inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: ""))
        }
        // When the front screen finishes, for example after :back, a fresh chat screen replaces
        // it.
        if (activity.isFinishing) {
            println("[система] экран закрыт — открываю чат снова")
            close(controller.pause().stop())
            controller = Robolectric.buildActivity(ChatActivity::class.java).setup()
        }
    }

    /** A screen's dialogs go with it. */
    private fun close(screen: ActivityController<out Activity>) {
        // Dialogs owned by the screen are dismissed before it is destroyed.
        ShadowDialog.getShownDialogs().filter { ownerOf(it) === screen.get() }.forEach { it.dismiss() }
        screen.destroy()
    }

    /** Taps «allow» on each permission request. */
    private fun grantPermissions() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === lastPermissionRequest) return
        lastPermissionRequest = request
        // All requested permissions are granted at the app level before the result callback runs.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        println("[система] разрешено: ${request.requestedPermissions.joinToString { it.substringAfterLast('.') }}")
        // Every requested permission is reported as granted, in the same order as it was asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    // ---------- что на экране ----------

    /** The front screen's dialogs. */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && ownerOf(it) === activity }

    private fun ownerOf(dialog: Dialog): Activity? {
        var context = dialog.context
        // Dialog contexts may wrap the activity in ContextWrappers, which are unwrapped until an
        // Activity is found. If none is found, the result is null.
        while (context !is Activity && context is ContextWrapper) context = context.baseContext
        return context as? Activity
    }

    private fun views(root: View): List<View> {
        // Invisible and gone subtrees are skipped entirely, which also hides their texts and
        // controls from every step.
        if (root.visibility != View.VISIBLE) return emptyList()
        // A list's rows are read through its adapter.
        if (root !is ViewGroup || root is ListView) return listOf(root)
        // Views are listed in pre-order, a parent before its children, which gives screen order.
        return listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
    }

    /**
     * EditText and Button are tested before TextView because both are TextViews. A field with no
     * hint prints as "[поле: text]".
     */
    private fun textsOf(root: View): List<String> = views(root).flatMap { v ->
        when (v) {
            is ListView -> (0 until (v.adapter?.count ?: 0)).map { i ->
                "• " + views(v.adapter.getView(i, null, v)).filterIsInstance<TextView>().joinToString(" · ") { it.text }
            }
            is EditText -> listOf("[${v.hint ?: "поле"}: ${v.text}]")
            is Button -> listOf("[${v.text}]")
            is TextView -> if (v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()
            else -> emptyList()
        }
    }

    private fun allTexts(): List<String> =
        textsOf(activity.window.decorView) + dialogs().flatMap { listOf("--- диалог ---") + textsOf(it.window!!.decorView) }

    private fun printScreen() {
        println("=== ${activity.title} ===")
        allTexts().forEach(::println)
        // The options menu is rebuilt for every print, so its titles always reflect the current
        // activity.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        if (menu.size() > 0) println("[меню] " + (0 until menu.size()).joinToString(" | ") { "${menu.getItem(it).title}" })
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("[всплывашка] ${ShadowToast.getTextOfLatestToast()}")
        }
    }
}

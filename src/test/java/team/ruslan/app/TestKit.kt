package team.ruslan.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the main looper until [done] holds (worker threads post back to it). */
fun waitFor(what: String = "condition", seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Every text under [v], in screen order. */
fun texts(v: View): List<String> = when (v) {
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> listOf(v.text.toString())
    else -> emptyList()
}

/** The first view of class [cls] under [v]. */
fun <T : View> first(v: View, cls: Class<T>): T? = when {
    cls.isInstance(v) -> cls.cast(v)
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { first(v.getChildAt(it), cls) }
    else -> null
}

fun screen(v: View) = texts(v).joinToString("\n")

/** The first view under [v] whose text is [label]. */
fun find(v: View, label: String): TextView? = when (v) {
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
    is TextView -> v.takeIf { it.text.toString() == label }
    else -> null
}

/** The input under [v] whose hint is [hint]. */
fun input(v: View, hint: String): EditText? = when (v) {
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { input(v.getChildAt(it), hint) }
    is EditText -> v.takeIf { it.hint?.toString() == hint }
    else -> null
}

/** An SSE body of chat deltas (each a JSON object), ended by [DONE]. */
fun sse(vararg deltas: String) =
    deltas.joinToString("") { "data: {\"choices\":[{\"delta\":$it}]}\n\n" } + "data: [DONE]\n\n"

/** A local HTTP server that plays the gateway: [handle] answers (status, content type, body), or null once it has answered itself. */
class FakeServer(handle: (HttpExchange, String) -> Triple<Int, String, String>?) : AutoCloseable {
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add("${ex.requestMethod} ${ex.requestURI} $body")
            val (code, type, text) = handle(ex, body) ?: return@createContext
            val bytes = text.toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)
}

/** Points the active provider at [url] as the custom one. */
fun useServer(prefs: Prefs, url: String, key: String = "k", model: String = "m") {
    prefs.activate(ProviderSlots.CUSTOM)
    prefs.setProviderServer(url)
    prefs.setProviderToken(key)
    prefs.setProviderModel(model)
    prefs.startupPermsDone = true
}

/** Types [text] into the chat input of [activity] and taps send. */
fun sendMessage(activity: android.app.Activity, text: String) {
    val root = activity.window.decorView
    input(root, "Сообщение")!!.setText(text)
    find(root, "Отправить")!!.performClick()
}

/** Taps the options-menu item titled [title] of [activity]. */
fun tapMenu(activity: android.app.Activity, title: String) {
    val menu = RoboMenu(activity)
    activity.onCreateOptionsMenu(menu)
    activity.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == title })
}

/** The dialog shown last. */
fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Taps the item of the latest dialog's list whose first line is [label]. */
fun pickInDialog(label: String) {
    val list = latestDialog().listView
    val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().substringBefore('\n') == label }
    shadowOf(list).performItemClick(at)
}

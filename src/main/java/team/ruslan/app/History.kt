/*
 * Keeps one conversation per name as an in-memory list mirrored to a JSON file in app storage.
 * items stays empty until load reads the file. add and replaceLast change the list and then
 * rewrite the whole file, while clear empties both the list and the file.
 */
package team.ruslan.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** История диалога с простым хранением в JSON-файле. */
class History(context: Context, private val name: String) {

    private val file = File(context.filesDir, "history_$name.json")
    val items: MutableList<Msg> = mutableListOf()

    fun load(): List<Msg> {
        items.clear()
        if (!file.exists()) return items
        // A corrupt or unreadable file raises no error: entries parsed before the failure stay in
        // items, and later ones are dropped.
        runCatching {
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items.add(
                    Msg(o.optString("role", "user"), o.optString("text", ""),
                        o.optString("reasoning", ""), o.optLong("time", System.currentTimeMillis()),
                        o.optString("widget", ""),
                        o.optJSONArray("images")?.let { ia ->
                            (0 until ia.length()).mapNotNull { j -> ia.optString(j).takeIf { it.isNotEmpty() } }
                        } ?: emptyList()
                    )
                )
            }
        }
        return items
    }

    fun add(msg: Msg) {
        items.add(msg)
        save()
    }

    /** Заменить последнюю запись истории (или добавить, если история пуста) и сохранить. */
    fun replaceLast(msg: Msg) {
        if (items.isNotEmpty()) items[items.size - 1] = msg else items.add(msg)
        save()
    }

    fun save() {
        val arr = JSONArray()
        // Only the newest 400 messages are written, while items in memory keeps growing. The file
        // is trimmed on every save, and the list is trimmed on the next load.
        for (m in items.takeLast(MAX)) {
            arr.put(
                JSONObject().put("role", m.role).put("text", m.text)
                    .put("reasoning", m.reasoning).put("time", m.time)
                    .apply { if (m.widget.isNotEmpty()) put("widget", m.widget) }
                    .apply { if (m.images.isNotEmpty()) put("images", JSONArray(m.images)) }
            )
        }
        runCatching { file.writeText(arr.toString()) }
    }

    fun clear() {
        items.clear()
        runCatching { file.delete() }
    }

    companion object {
        private const val MAX = 400
    }
}

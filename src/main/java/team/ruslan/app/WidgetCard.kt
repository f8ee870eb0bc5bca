/*
 * Builds a chat card for a message whose widget field holds JSON with a list of files, a unified
 * diff, an undone flag and a turn id. build() parses that JSON once. It then stacks a title line,
 * a diff view, an optional undo button and the message time in a vertical layout. renderDiff()
 * sets the diff text and line limit. The diff's click listener calls it again with a toggled flag
 * kept per card, so the view expands and collapses in place.
 */
package team.ruslan.app

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.StrikethroughSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * «Карточка-виджет tool-call'а». Содержит список изменённых файлов (из tool-call
 * данных), свёрнутый unified-diff и кнопку «Отменить ход» (если undone=true —
 * список файлов зачёркнут, кнопки нет).
 *
 * Diff показывается свёрнутым до COLLAPSED_LINES строк; полный текст виден на тапе.
 */
object WidgetCard {

    /**
     * Used in three ways: as the threshold for tap-to-expand, as the number of lines kept when
     * collapsed, and as the collapsed maxLines.
     */
    private const val COLLAPSED_LINES = 12

    fun build(context: Context, msg: Msg, onUndo: ((Msg) -> Unit)?): View {
        // Any parse failure yields an empty object. Every field below then falls back to its
        // default, and the card still renders.
        val parsed = runCatching { JSONObject(msg.widget) }.getOrElse { JSONObject() }
        val files: JSONArray? = parsed.optJSONArray("files")
        val diff: String = parsed.optString("diff", "")
        val undone: Boolean = parsed.optBoolean("undone", false)

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.bubble(context, Ui.BUBBLE, 14f)
            setPadding(Ui.dp(context, 12f), Ui.dp(context, 10f),
                Ui.dp(context, 12f), Ui.dp(context, 8f))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMarginStart(Ui.dp(context, 4f))
                setMarginEnd(Ui.dp(context, 40f))
            }
        }

        // Заголовок: «🛠 изменены файлы: ...» или «отменён ход» (список файлов
        // зачёркивается через strikethrough).
        val filesList = files?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
        val title = TextView(context).apply {
            textSize = Ui.Ts.SECONDARY
            setTypeface(Typeface.create("monospace", Typeface.BOLD))
            setTextColor(Ui.NEON)
            // A missing "files" array gives an empty list, so the label is an empty string.
            val label = filesList.joinToString(", ")
            text = if (undone) {
                val full = SpannableString("✔ отменён ход · $label")
                // The span starts after the prefix, so only the file list is struck through. With
                // no files it covers zero characters.
                full.setSpan(StrikethroughSpan(), "✔ отменён ход · ".length, full.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                full
            } else {
                "🛠 изменены файлы: $label"
            }
            // Replaces the neon colour set above for undone cards.
            if (undone) setTextColor(Ui.TEXT_MUTED)
        }
        card.addView(title)

        // Свёрнутый diff: TextView монотипом, ограничение по строкам + tap-to-expand.
        val diffView = TextView(context).apply {
            textSize = 12f
            setTypeface(Typeface.create("monospace", Typeface.NORMAL))
            setTextColor(Ui.TEXT)
            background = Ui.bubble(context, Ui.GREY_SOFT, 8f)
            setPadding(Ui.dp(context, 8f), Ui.dp(context, 6f),
                Ui.dp(context, 8f), Ui.dp(context, 6f))
            setTextIsSelectable(true)
            maxLines = COLLAPSED_LINES
        }
        // The click lambda captures this variable, so each card keeps its own expand state across
        // taps.
        var expanded = false
        // diff.lines() of an empty string returns one line, so an empty or short diff never gets a
        // listener and stays static.
        if (diff.lines().size > COLLAPSED_LINES) {
            diffView.setOnClickListener {
                expanded = !expanded
                renderDiff(diff, diffView, expanded)
            }
        }
        // The first render is always collapsed, because expanded starts false.
        renderDiff(diff, diffView, expanded)
        card.addView(diffView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ui.dp(context, 6f)
        })

        // Кнопка «Отменить ход» — только если этот msg ещё не undone.
        if (!undone) {
            // A missing turn_id reads as an empty string. That hides the button, as a null onUndo
            // does.
            val turnId = parsed.optString("turn_id")
            if (turnId.isNotEmpty() && onUndo != null) {
                val undoBtn = Button(context).apply {
                    text = "Отменить ход"
                    isAllCaps = false
                    textSize = 14f
                    setTextColor(Ui.RED)
                    background = Ui.bubble(context, Ui.GREY_SOFT, 10f)
                    // Passes back the whole message. The card does not change its own state here.
                    setOnClickListener { onUndo(msg) }
                }
                card.addView(undoBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    Ui.dp(context, 42f)).apply {
                    topMargin = Ui.dp(context, 6f)
                })
            }
        }

        // Время сообщения.
        val time = TextView(context).apply {
            textSize = Ui.Ts.CAPTION
            setTextColor(Ui.TEXT_MUTED)
            // msg.time is read as epoch milliseconds and shown as the time of day only.
            text = DateUtils.formatDateTime(context, msg.time, DateUtils.FORMAT_SHOW_TIME)
            gravity = Gravity.START
        }
        card.addView(time, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(context, 2f) })

        return card
    }

    private fun renderDiff(diff: String, view: TextView, expanded: Boolean) {
        val text = diff.lines()
        // The placeholder applies only to an empty diff, which counts as one line, so it is never
        // cut.
        val full = diff.ifEmpty { "(нет текста diff)" }
        view.text = when {
            expanded || text.size <= COLLAPSED_LINES -> full
            else -> {
                val head = text.take(COLLAPSED_LINES).joinToString("\n")
                "$head\n${text.size - COLLAPSED_LINES} строк (тап — развернуть)"
            }
        }
        // The limit is lifted when the view is expanded or when the diff fits, so a diff of 12
        // lines or fewer is never clipped.
        view.maxLines = if (expanded) Int.MAX_VALUE else if (text.size > COLLAPSED_LINES) COLLAPSED_LINES else Int.MAX_VALUE
    }
}

/*
 * Ui holds a mutable colour palette that is reloaded from colour resources whenever the night/day
 * mode differs from the last load, plus helpers that build drawables, tab bars and inset padding
 * from that palette. Every builder calls applyTheme first, so the colours it reads match the
 * current configuration. Size helpers turn dp values into pixels for radii, paddings and strokes.
 * The bottom bar sends clicks through go, which swaps one tab activity for another with no
 * animation. applySystemBars sets the system bar icon shade and pads a root view by the system bar
 * insets.
 */
package team.ruslan.app

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Общие UI-хелперы: палитра, дизайн-токены, фоны, таб-бары и отступы под системные бары.
 */
object Ui {
    /**
     * Null until the first applyTheme call, so that first call always loads the resources. Until
     * then, the literal defaults below stay in effect.
     */
    private var themedNight: Boolean? = null

    // Палитра разрешается по текущей теме (night/day) и пересчитывается при её смене.
    var NEON = 0xFF00FF41.toInt()
        private set
    var NEON_SOFT = 0xFF004411.toInt()
        private set
    var GREY_SOFT = 0xFF111111.toInt()
        private set
    var BACKGROUND = 0xFF050505.toInt()
        private set
    var SURFACE = 0xFF050505.toInt()
        private set
    var BUBBLE = 0xFF111111.toInt()
        private set
    var TEXT = 0xFFE0E0E0.toInt()
        private set
    var TEXT_MUTED = 0xFF888888.toInt()
        private set
    var GREEN = 0xFF57C46A.toInt()
        private set
    var RED = 0xFFEF6A5F.toInt()
        private set
    var ON_ACCENT = 0xFF000000.toInt()   // текст поверх заливки NEON
        private set
    var CARD_STROKE = 0xFF333333.toInt()
        private set
    var OFFLINE_C = 0xFF5A5A5A.toInt()
        private set
    var WARN = 0xFFFFB020.toInt()
        private set
    var INFO = 0xFF3FA9FF.toInt()
        private set

    // Текущий режим — night или day — по ресурс-квалифицированному конфигу.
    fun isNight(context: Context): Boolean =
        (context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * Returns early when the mode matches the last load, so builders can call it every time for
     * the cost of one configuration check.
     */
    fun applyTheme(context: Context) {
        val night = isNight(context)
        if (themedNight == night) return
        themedNight = night
        NEON = context.getColor(R.color.ruslan_blue)
        NEON_SOFT = context.getColor(R.color.ruslan_blue_soft)
        GREY_SOFT = context.getColor(R.color.ruslan_code_bg)
        BACKGROUND = context.getColor(R.color.ruslan_bg)
        SURFACE = context.getColor(R.color.ruslan_surface)
        BUBBLE = context.getColor(R.color.ruslan_bubble)
        TEXT = context.getColor(R.color.ruslan_text)
        TEXT_MUTED = context.getColor(R.color.ruslan_muted)
        GREEN = context.getColor(R.color.ruslan_green)
        RED = context.getColor(R.color.ruslan_red)
        ON_ACCENT = context.getColor(R.color.ruslan_on_accent)
        CARD_STROKE = context.getColor(R.color.ruslan_card_stroke)
        OFFLINE_C = context.getColor(R.color.ruslan_offline)
        WARN = context.getColor(R.color.ruslan_warn)
        INFO = context.getColor(R.color.ruslan_info)
        // Reached only when the palette was actually reloaded, because the early return also skips
        // this call.
        Markdown.clearCache()
    }

    /** Дизайн-токены: размеры текста (Ts) и отступы/радиусы (Sp). */
    object Ts { const val BODY = 15f; const val H1 = 20f; const val H2 = 16f; const val SECONDARY = 13f; const val CAPTION = 11f; const val TAB = 13.5f }
    /**
     * These values are in dp and meant for dp() or dpf(), not raw pixels.
     */
    object Sp { const val SCREEN_H = 16f; const val SCREEN_TOP = 10f; const val CARD_PAD_H = 14f; const val CARD_PAD_V = 12f; const val CARD_GAP = 8f; const val SECTION_GAP = 18f; const val TOUCH = 44f; const val RADIUS_CARD = 12f; const val RADIUS_CHIP = 20f }

    /**
     * applyDimension gives a float and toInt truncates it. For example, 2.5dp at density 1.5 is
     * 3.75, which becomes 3 px, while at density 2.0 it becomes 5 px.
     */
    fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

    fun sp(context: Context, value: Float): Int = dp(context, value)  // тот же перевод в dp, без масштаба шрифта

    /**
     * Keeps the fraction, which is why the corner radii below use it instead of dp().
     */
    fun dpf(context: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

    /** Чип/пузырь-фон: заливка одним цветом + скругление. */
    fun bubble(context: Context, color: Int, radiusDp: Float = 16f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dpf(context, radiusDp)
        }

    /** Карточка: заливка + тонкая рамка 1dp заданного цвета. */
    fun glowingBorder(context: Context, strokeColor: Int, fillColor: Int, radiusDp: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fillColor)
            cornerRadius = dpf(context, radiusDp)
            setStroke(dp(context, 1f), strokeColor)
        }

    /** Вертикальный градиент сверху вниз со скруглением. */
    fun gradientBubble(context: Context, startColor: Int, endColor: Int, radiusDp: Float = 16f): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(startColor, endColor)).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpf(context, radiusDp)
        }

    /** Пузырь с левой акцентной полосой шириной 2.5dp. */
    fun leftAccentBubble(context: Context, fillColor: Int, accentColor: Int, radiusDp: Float = 16f): LayerDrawable {
        // The same radius r is used for the base shape and for the left corners of the strip, so
        // the strip's curve follows the card's outline.
        val r = dpf(context, radiusDp)
        val base = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(fillColor); cornerRadius = r }
        val accent = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; setColor(accentColor)
            // The array pairs are top-left, top-right, bottom-right, bottom-left (x, y each), so
            // only the two left corners get r.
            cornerRadii = floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)   // скругление только слева
        }
        return LayerDrawable(arrayOf(base, accent)).apply {
            // Layer 1 is narrowed to 2.5dp, and START with FILL_VERTICAL pins it to the left edge
            // at full height. The base layer still covers the whole bounds underneath.
            setLayerWidth(1, dp(context, 2.5f))
            setLayerGravity(1, Gravity.START or Gravity.FILL_VERTICAL)
        }
    }

    /** Сегментированный таб-бар равной ширины: активный — залитый NEON-капсюль,
     *  неактивные — тусклые подписи на фоне BUBBLE. */
    fun segmentedTabs(activity: Activity, labels: List<String>, activeIndex: Int, onSelect: (Int) -> Unit): LinearLayout {
        // Reloads the palette first so that NEON, ON_ACCENT, BUBBLE and TEXT_MUTED below match the
        // current mode.
        applyTheme(activity)
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        labels.forEachIndexed { i, label ->
            val active = (i == activeIndex)
            val pill = TextView(activity).apply {
                text = label; textSize = Ts.TAB; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
                setTextColor(if (active) ON_ACCENT else TEXT_MUTED)
                background = bubble(activity, if (active) NEON else BUBBLE, Sp.RADIUS_CHIP)
                setPadding(dp(activity, 8f), dp(activity, 9f), dp(activity, 8f), dp(activity, 9f))
                isClickable = true; isFocusable = true; minHeight = dp(activity, Sp.TOUCH)   // tap target
                // Zero width with weight 1 splits the row evenly. A 6dp end margin goes on every
                // pill but the last, so three labels get two gaps.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = dp(activity, if (i < labels.size - 1) 6f else 0f) }
                // The click only reports the index and does not restyle the pills. To move the
                // highlight, the caller has to rebuild the row with the new activeIndex.
                setOnClickListener { onSelect(i) }
            }
            row.addView(pill)
        }
        return row
    }

    fun bottomBar(activity: Activity, current: String): View {
        // The ids are compared with current and passed to go, so they must match the strings
        // handled there.
        data class Tab(val id: String, val label: String, val icon: Int)

        applyTheme(activity)   // BUBBLE/NEON/TEXT_MUTED ниже должны быть по текущей теме (иначе тёмные на день)
        val tabs = listOf(
            Tab("chat", "Чат", R.drawable.ic_tab_chat),
            Tab("agent", "Агент", R.drawable.ic_tab_agent),
            Tab("files", "Файлы", R.drawable.ic_tab_files),
            Tab("settings", "Настройки", R.drawable.ic_tab_settings)
        )
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            /**
             * Two layers make a BUBBLE fill with a 1dp NEON line along the top edge. Layer 1 is
             * clamped to 1dp height and stretched across the width.
             */
            val top = LayerDrawable(arrayOf(
                GradientDrawable().apply { setColor(BUBBLE) },
                GradientDrawable().apply { setColor(NEON) }
            )).apply { setLayerGravity(1, Gravity.TOP or Gravity.FILL_HORIZONTAL); setLayerHeight(1, dp(activity, 1f)) }
            background = top
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 56f))
        }
        for (tab in tabs) {
            // If current matches none of the ids, every tab is drawn muted.
            val active = tab.id == current
            val cell = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true; isFocusable = true
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                // Passing current lets go ignore taps on the tab already shown.
                setOnClickListener { go(current, activity, tab.id) }
            }
            val icon = ImageView(activity).apply {
                setImageResource(tab.icon)
                setColorFilter(if (active) NEON else TEXT_MUTED)
                layoutParams = LinearLayout.LayoutParams(dp(activity, 22f), dp(activity, 22f))
            }
            val label = TextView(activity).apply {
                text = tab.label; textSize = Ts.CAPTION
                setTextColor(if (active) NEON else TEXT_MUTED)
                gravity = Gravity.CENTER
            }
            cell.addView(icon)
            cell.addView(label)
            bar.addView(cell)
        }
        return bar
    }

    /**
     * Any target other than chat, agent or files opens SettingsActivity, including unknown ids.
     */
    private fun go(current: String, activity: Activity, target: String) {
        if (target == current) return
        val cls = when (target) {
            "chat" -> ChatActivity::class.java
            "agent" -> AgentActivity::class.java
            "files" -> FilesActivity::class.java
            else -> SettingsActivity::class.java
        }
        // Zero enter and exit animations, both in the options and in overridePendingTransition,
        // make the switch instant. finish() then drops the old tab, so repeated switching does not
        // build up a back stack.
        activity.startActivity(
            Intent(activity, cls),
            ActivityOptions.makeCustomAnimation(activity, 0, 0).toBundle()
        )
        activity.overridePendingTransition(0, 0)
        activity.finish()
    }

    /** Сделать отступы корневого контейнера под системные бары (status/nav), чтобы UI не залипал под шторкой.
     *  Иконки системных баров — тёмные днём и светлые ночью. */
    fun applySystemBars(view: View) {
        applyTheme(view.context)
        val night = isNight(view.context)
        // On API 30 and above, the mask covers both the status and navigation bar flags. At night
        // it passes 0, which clears both and gives light icons; by day it sets both and gives dark
        // icons.
        if (Build.VERSION.SDK_INT >= 30) {
            val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            // The call is posted to the view's queue, and the ?. skips it when no controller is
            // available at that point.
            view.post { view.windowInsetsController?.setSystemBarsAppearance(
                if (night) 0 else lightBars,
                lightBars) }
        } else {
            // Below API 30, only the light status bar flag is added, and only in day mode.
            @Suppress("DEPRECATION")
            if (!night) view.systemUiVisibility = view.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Добавляем к уже существующему padding разметки, а не затираем его.
        val pT = view.paddingTop; val pB = view.paddingBottom
        view.setOnApplyWindowInsetsListener { v, insets ->
            val top: Int; val bot: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Display cutouts are included with the system bars, so a notch also pushes
                // content down. Before R, only the system window insets are used.
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                top = bars.top; bot = bars.bottom
            } else { @Suppress("DEPRECATION") top = insets.systemWindowInsetTop; bot = insets.systemWindowInsetBottom }
            // For example, a base top padding of 10 px plus a 63 px status bar inset gives 73 px.
            // The left and right padding are kept as they are.
            v.setPadding(v.paddingLeft, pT + top, v.paddingRight, pB + bot)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}

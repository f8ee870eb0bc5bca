/*
 * Draws an animated robot-like figure whose pose, colours and motion follow the current state, all
 * computed in onDraw from the seconds elapsed since that state began. Assigning a new state resets
 * that start time, so each state's motion and one-shot effects begin at zero. A repeating
 * ValueAnimator serves only as a redraw clock: its value is never read, and each frame just
 * triggers invalidate. syncClock keeps that clock running only while the view is attached, its
 * window is visible and the state is not OFFLINE, and it is re-run on each of those changes.
 */
package team.ruslan.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.sin

class RuslanAvatar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Density scales stroke widths and glow radii so they keep the same physical thickness, while
     * the shapes themselves scale with the view size.
     */
    private val d = resources.displayMetrics.density
    /**
     * fill, line and solid are shared Paints reused for every shape, so each draw step sets color
     * and strokeWidth itself before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val solid = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Reused rectangle for rounded rects and arcs, overwritten before each use, so no rectangle is
     * allocated per frame.
     */
    private val tmp = RectF()

    private var clock: ValueAnimator? = null
    /**
     * Wall-clock start of the current state in milliseconds; sec and phase both measure from it.
     */
    private var stateSince = System.currentTimeMillis()
    private var attached = false
    private var windowVisible = true   // a clock never runs over a hidden view

    /** Setting a new state restarts the state clock. */
    var state: RuslanState = RuslanState.IDLE
        set(value) {
            // Re-assigning the same state is ignored, so a running animation is not restarted.
            if (field == value) return
            field = value
            stateSince = System.currentTimeMillis()
            // A switch into or out of OFFLINE starts or stops the redraw clock; invalidate still
            // gives OFFLINE one static frame.
            syncClock()
            invalidate()
        }

    /**
     * OFFLINE is the only still state; every other state needs continuous redraws.
     */
    private fun animatable(s: RuslanState) = s != RuslanState.OFFLINE

    override fun onAttachedToWindow() { super.onAttachedToWindow(); attached = true; syncClock() }
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); attached = false; syncClock() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        windowVisible = visibility == VISIBLE
        syncClock()
    }

    /**
     * Creates the clock only when it is needed and none exists, and otherwise cancels and drops
     * it, so at most one animator exists and repeated calls change nothing.
     */
    private fun syncClock() {
        val should = attached && windowVisible && animatable(state)
        if (should && clock == null) {
            // The 0..1 value over 1000 ms is ignored; infinite repeats with this update listener
            // just force a redraw on each animation frame.
            clock = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1000L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { invalidate() }
                start()
            }
        } else if (!should) {
            clock?.cancel(); clock = null
        }
    }

    private fun accent(): Int = when (state) {
        RuslanState.THINKING -> Ui.WARN
        RuslanState.SUCCESS -> Ui.GREEN
        RuslanState.ERROR -> Ui.RED
        RuslanState.OFFLINE -> Ui.OFFLINE_C
        RuslanState.LISTENING -> Ui.INFO
        else -> Ui.NEON
    }

    /** Seconds since the current state began: transitions always start at 0. */
    private val sec: Float get() = (System.currentTimeMillis() - stateSince) / 1000f

    /** 0..1 phase of a loop that itself starts at 0 on a state change. */
    private fun phase(periodSec: Float): Float =
        ((System.currentTimeMillis() - stateSince) / 1000f % periodSec) / periodSec

    /**
     * Replaces the alpha byte of an ARGB colour, with a clamped to 0..255, so withAlpha(c, 300)
     * gives alpha 255.
     */
    private fun withAlpha(color: Int, a: Int): Int =
        (color and 0x00FFFFFF) or (a.coerceIn(0, 255) shl 24)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Skips drawing until layout has given the view a size.
        if (w <= 0 || h <= 0) return
        // All geometry scales from the shorter side, so the figure stays square and centred in a
        // non-square view.
        val size = minOf(w, h)
        val cx = w / 2f; val cy = h / 2f
        val acc = accent()
        // t is read once here so the body motion, rings, antenna and eyes of one frame share the
        // same time.
        val t = sec

        // ── world-level motion: whole figure uniform (no squash/stretch) ──
        var dx = 0f; var dy = 0f
        when (state) {
            // Idle bob is a vertical sine with a 3 s period and an amplitude of 1.8% of size, for
            // example 1.8 px at size 100 px.
            RuslanState.IDLE -> dy = sin(2.0 * PI * t / 3.0).toFloat() * size * 0.018f
            RuslanState.SUCCESS -> {}
            // Error shake is a fast horizontal sine whose amplitude falls linearly to zero over
            // the first 0.45 s, for example half of 2.2% of size at t = 0.225 s; after that dx
            // stays 0.
            RuslanState.ERROR -> if (t < 0.45f) dx = sin(t * 62f) * size * 0.022f * (1f - t / 0.45f)
            RuslanState.THINKING -> dy = sin(2.0 * PI * t / 2.0).toFloat() * size * 0.008f
            RuslanState.LISTENING -> dy = sin(2.0 * PI * t / 2.6).toFloat() * size * 0.020f
            RuslanState.ANSWERING -> dy = sin(2.0 * PI * t / 1.3).toFloat() * size * 0.014f
            RuslanState.OFFLINE -> {}
        }

        // Everything up to restore is drawn around the figure centre plus the state offset, and
        // restore undoes this translate.
        canvas.save()
        canvas.translate(cx + dx, cy + dy)

        // body: compact rounded bar, centred on origin
        val bodyW = size * 0.72f
        val bodyH = size * 0.60f
        val r = size * 0.18f
        // top is the body's upper edge in centred coordinates, and the antenna, cheeks and mouth
        // are placed from it.
        val top = -bodyH / 2f

        // ── status accessories behind the body ──
        when (state) {
            RuslanState.LISTENING -> {
                // Listening ring: every 1.6 s a circle grows from 0.42 to 0.58 of size while
                // fading from alpha 120 to 0.
                val k = phase(1.6f)
                line.color = withAlpha(acc, (120 * (1f - k)).toInt())
                line.strokeWidth = d * 1.6f
                canvas.drawCircle(0f, 0f, size * (0.42f + k * 0.16f), line)
            }
            // The success ring plays once, during the first 0.7 s of the state, growing from 0.40
            // to 0.62 of size and fading from alpha 160.
            RuslanState.SUCCESS -> if (t < 0.7f) {
                val k = t / 0.7f
                line.color = withAlpha(acc, (160 * (1f - k)).toInt())
                line.strokeWidth = d * 2f
                canvas.drawCircle(0f, 0f, size * (0.40f + k * 0.22f), line)
            }
            else -> {}
        }

        // antenna
        val tip = top - size * 0.16f
        line.color = withAlpha(acc, 200)
        line.strokeWidth = d * 1.6f
        canvas.drawLine(0f, top, 0f, tip, line)
        // Glow pulse runs 0..1; THINKING pulses faster, at 6 instead of 2.2 radians per second.
        val pulse = when (state) {
            RuslanState.THINKING -> 0.5f + 0.5f * sin(t * 6.0f)
            else -> 0.5f + 0.5f * sin(t * 2.2f)
        }
        // Halo discs go from largest (i = 3, alpha up to 42) to smallest, each drawn over the
        // last, so the layers stack toward the tip.
        for (i in 3 downTo 1) {
            solid.color = withAlpha(acc, (14 * i * pulse).toInt())
            canvas.drawCircle(0f, tip, size * 0.05f + d * i * 1.2f, solid)
        }
        solid.color = acc
        canvas.drawCircle(0f, tip, size * 0.045f, solid)

        // body fill
        tmp.set(-bodyW / 2f, top, bodyW / 2f, top + bodyH)
        fill.color = if (state == RuslanState.OFFLINE) Ui.GREY_SOFT else Ui.BUBBLE
        canvas.drawRoundRect(tmp, r, r, fill)
        // neon contour: outer soft strokes + crisp core
        for (i in 3 downTo 1) {
            line.color = withAlpha(acc, 12 * i)
            line.strokeWidth = d * (1.4f + 1.6f * i)
            canvas.drawRoundRect(tmp, r, r, line)
        }
        line.color = withAlpha(acc,
            if (state == RuslanState.OFFLINE) 90 else 220)
        line.strokeWidth = d * 1.4f
        canvas.drawRoundRect(tmp, r, r, line)

        // cheeks
        val cheekY = top + bodyH * 0.46f
        solid.color = withAlpha(acc,
            if (state == RuslanState.OFFLINE) 70 else 170)
        // Cheeks are centred on the body's side edges, so half of each circle lies outside the
        // body.
        canvas.drawCircle(-bodyW / 2f, cheekY, size * 0.045f, solid)
        canvas.drawCircle(bodyW / 2f, cheekY, size * 0.045f, solid)

        // ── eyes (geometry only; one shared blink factor) ──
        val eyeGap = bodyW * 0.22f
        val eyeY = cheekY
        // Only the pill eyes use the blink factor; the SUCCESS, ERROR and OFFLINE eyes ignore it.
        val blink = blinkFactor(t)   // 1 = fully open … small = nearly closed

        when (state) {
            RuslanState.SUCCESS -> {
                line.color = acc
                line.strokeWidth = d * 2.4f
                for (sgn in intArrayOf(-1, 1)) {            // ^ ^ closed arcs
                    val ex = sgn * eyeGap
                    val s = size * 0.13f
                    tmp.set(ex - s / 2f, eyeY - s * 0.30f, ex + s / 2f, eyeY + s * 0.55f)
                    // Android angles run clockwise from 3 o'clock, so 200° through 340° sweeps the
                    // top of the oval and gives an upturned ^ shape.
                    canvas.drawArc(tmp, 200f, 140f, false, line)
                }
            }
            RuslanState.ERROR -> {                          // x x eyes
                line.color = acc
                line.strokeWidth = d * 2.4f
                // Half-length of each cross arm, so each x spans 0.13 of size.
                val s = size * 0.13f * 0.5f
                for (sgn in intArrayOf(-1, 1)) {
                    val ex = sgn * eyeGap
                    canvas.drawLine(ex - s, eyeY - s, ex + s, eyeY + s, line)
                    canvas.drawLine(ex - s, eyeY + s, ex + s, eyeY - s, line)
                }
            }
            RuslanState.OFFLINE -> {                        // — — closed eyes
                line.color = withAlpha(acc, 150)
                line.strokeWidth = d * 2f
                val s = size * 0.13f
                for (sgn in intArrayOf(-1, 1)) {
                    val ex = sgn * eyeGap
                    canvas.drawLine(ex - s / 2f, eyeY, ex + s / 2f, eyeY, line)
                }
            }
            else -> {
                // Default pill height, overridden per state below and then shrunk by the blink.
                var eyeH = size * 0.13f
                var lookDx = 0f
                when (state) {
                    RuslanState.LISTENING -> eyeH = size * 0.155f      // wide alert
                    RuslanState.THINKING -> { eyeH = size * 0.115f; lookDx = sin(t * 3.2f) * size * 0.035f } // narrower, eyes drift
                    RuslanState.ANSWERING -> eyeH = size * 0.150f
                    else -> {}
                }
                // During a blink the height drops to 18%, for example from 13 px open to about 2.3
                // px at size 100 px.
                eyeH *= blink
                val eyeW = size * 0.13f
                // Halos keep their full size during a blink, so the glow stays while the pill
                // closes.
                for (sgn in intArrayOf(-1, 1)) {            // soft glow halo
                    val ex = sgn * eyeGap + lookDx
                    solid.color = withAlpha(acc, 40)
                    canvas.drawCircle(ex, eyeY, eyeW * 0.62f, solid)
                }
                for (sgn in intArrayOf(-1, 1)) {            // bright pill eyes
                    val ex = sgn * eyeGap + lookDx
                    solid.color = acc
                    tmp.set(ex - eyeW / 2f, eyeY - eyeH / 2f, ex + eyeW / 2f, eyeY + eyeH / 2f)
                    canvas.drawRoundRect(tmp, eyeW * 0.32f, eyeW * 0.32f, solid)
                }
            }
        }

        // mouth
        if (state == RuslanState.ANSWERING || state == RuslanState.LISTENING) {
            // Mouth: five bars centred at 78% of the body height, drawn only while listening or
            // answering.
            val mouthY = top + bodyH * 0.78f
            val barW = size * 0.035f
            val gap = size * 0.045f
            val total = 5 * barW + 4 * gap
            // mx starts at the first bar's centre; at size 100 px the total is 5·3.5 + 4·4.5 =
            // 35.5 px, so the first centre is at -16.
            var mx = -total / 2f + barW / 2f
            for (i in 0 until 5) {
                // Each bar's wave is offset by 0.9 rad from the previous one, so heights ripple
                // across the row between 3% and 8% of size.
                val k = 0.5f + 0.5f * sin(sec * 6f + i * 0.9f)
                val bh = size * 0.03f + size * 0.05f * k
                solid.color = withAlpha(acc, 220)
                tmp.set(mx - barW / 2f, mouthY - bh / 2f, mx + barW / 2f, mouthY + bh / 2f)
                canvas.drawRoundRect(tmp, barW / 2f, barW / 2f, solid)
                mx += barW + gap
            }
        }

        canvas.restore()
    }

    /** 1 = fully open. Every ~4.6 s a brief blink near the end of the loop. */
    private fun blinkFactor(t: Float): Float {
        // OFFLINE never blinks.
        if (state == RuslanState.OFFLINE) return 1f
        val period = 4.6f
        // p is the position within the 4.6 s cycle, and the eyes close for p in 0.90..0.96, about
        // 4.14 s to 4.42 s; the first blink therefore comes 4.14 s after a state change.
        val p = (t % period) / period
        // blink window near the end of the period
        return if (p in 0.90f..0.96f) 0.18f else 1f
    }
}

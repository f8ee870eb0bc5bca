/*
 * Turns markdown-like text into an Android CharSequence carrying styling spans. render returns the
 * input as is when it is empty or has none of the marker characters; otherwise it checks an LRU
 * cache keyed by the source string, then splits the text on ``` fences. Fenced content gets
 * monospace, grey-background and 0.9-size spans, while the text between fences goes to block,
 * which styles each line as a bullet, heading or plain line. Every line body then goes through
 * inline, which recurses into bold and italic so styles can nest. All helpers append to one shared
 * SpannableStringBuilder and start each span at the length they recorded before appending, so
 * output must be built strictly in order.
 */
package team.ruslan.app

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.BulletSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.util.LruCache

/**
 * Tiny markdown → Spanned renderer. No libs.
 *
 * Supports:
 *   - bold **text**
 *   - italic *text*
 *   - inline code `text`
 *   - code blocks  ```text```
 *   - bullet lists "- " "* " (indented levels get a deeper bullet)
 *   - headings # / ## / ### / ####  (rendered with size + bold)
 *   - links [text](url) with a safe scheme
 *
 * Returns the input unchanged if it has no markdown characters at all.
 */
object Markdown {
    // LRU cache of rendered results, keyed by the source text.
    private val cache = LruCache<String, CharSequence>(200)

    /**
     * With cacheable false the result is not stored, but an earlier cached result for the same
     * text is still returned.
     */
    fun render(context: Context, text: String, cacheable: Boolean = true): CharSequence {
        if (text.isEmpty()) return text
        // Fast path: nothing that looks like markdown syntax
        val hasMd = text.indexOf('*') >= 0 || text.indexOf('`') >= 0 ||
                text.indexOf('[') >= 0 || text.indexOf('#') >= 0 ||
                text.contains("- ") || text.contains("* ")
        // Plain text comes back as the same String, not a Spannable; "- " or "* " anywhere in the
        // text, not just at a line start, counts as markdown.
        if (!hasMd) return text
        // Cache hit
        cache.get(text)?.let { return it }
        val out = SpannableStringBuilder()
        // split code blocks first
        var i = 0
        while (i < text.length) {
            val openIdx = text.indexOf("```", i)
            if (openIdx < 0) {
                block(out, context, text.substring(i))
                break
            }
            // text before fence
            if (openIdx > i) block(out, context, text.substring(i, openIdx))
            // skip the rest of the opening fence line (optional language hint)
            var contentStart = openIdx + 3
            // When the fence line has no newline, content starts right after the backticks:
            // "```x```" gives openIdx 0, contentStart 3, closeIdx 4, inner "x". With
            // "```kt\ncode\n```" the hint "kt" is skipped and inner is "code\n".
            val nl = text.indexOf('\n', contentStart)
            if (nl >= 0) contentStart = nl + 1
            val closeIdx = text.indexOf("```", contentStart)
            // An unclosed fence takes the rest of the text as code and ends the loop.
            i = if (closeIdx < 0) text.length else closeIdx + 3
            val inner = if (closeIdx < 0) text.substring(contentStart) else text.substring(contentStart, closeIdx)
            // Newlines around fenced content are dropped, but the newline before a fence survives,
            // because block emits it for the empty last piece of its split. An empty fence appends
            // nothing.
            val cleanInner = inner.trim('\n')
            if (cleanInner.isNotEmpty()) {
                val s = out.length
                out.append(cleanInner)
                out.setSpan(TypefaceSpan("monospace"), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                out.setSpan(BackgroundColorSpan(Ui.GREY_SOFT), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                out.setSpan(RelativeSizeSpan(0.9f), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // out is still empty when the text held only empty fences; the source is returned then and
        // is what gets cached.
        val result: CharSequence = if (out.isEmpty()) text else out
        if (cacheable) cache.put(text, result)
        return result
    }

    /** Drop everything in the parse cache. */
    fun clearCache() { cache.evictAll() }

    /** Allow only common scheme-prefixed safe URLs. Anything else is treated as plain text. */
    private val SAFE_SCHEMES = setOf("http", "https", "mailto")
    private fun isSafeUrl(url: String): Boolean {
        val colon = url.indexOf(':')
        // A missing colon or a leading colon (empty scheme) is rejected, so relative paths like
        // "/a:b" stay plain text.
        if (colon <= 0) return false
        val scheme = url.substring(0, colon).lowercase()
        return scheme in SAFE_SCHEMES
    }

    private fun block(out: SpannableStringBuilder, context: Context, block: String) {
        val lines = block.split('\n')
        for ((li, line) in lines.withIndex()) {
            // A newline goes before every line except the first, so the line count of the block is
            // kept.
            if (li > 0) out.append('\n')
            val stripped = line.trimStart()
            // Indent counts whitespace characters, so a tab counts the same as one space.
            val indent = line.length - stripped.length
            when {
                // Bullets are checked first, so a line starting "* " is a list item, never italic.
                stripped.startsWith("- ") || stripped.startsWith("* ") -> {
                    val start = out.length
                    val body = stripped.substring(2)
                    inline(out, body)
                    // The gap grows one step per two indent characters, capped at 4 steps: indent
                    // 4 gives 10 + 2×12 = 34 dp, indent 12 is capped at 10 + 48 = 58 dp.
                    out.setSpan(BulletSpan(Ui.dp(context, 10f) + (indent / 2).coerceAtMost(4) * Ui.dp(context, 12f), Ui.NEON),
                        start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // A heading needs a space after its hashes; "#tag" is not one and goes to inline
                // with its leading whitespace kept.
                stripped.startsWith("#### ") -> { heading(out, context, stripped.substring(5), 1.05f) }
                stripped.startsWith("### ")  -> { heading(out, context, stripped.substring(4), 1.10f) }
                stripped.startsWith("## ")   -> { heading(out, context, stripped.substring(3), 1.20f) }
                stripped.startsWith("# ")    -> { heading(out, context, stripped.substring(2), 1.30f) }
                else                          -> inline(out, line)
            }
        }
    }

    private fun heading(out: SpannableStringBuilder, context: Context, body: String, scale: Float) {
        val s = out.length
        inline(out, body)
        // Both spans cover all inline output of the body, so nested bold or italic spans sit
        // inside them.
        out.setSpan(StyleSpan(Typeface.BOLD), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        out.setSpan(RelativeSizeSpan(scale), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Inline pass: **bold**, *italic*, `code`, [text](url)
    private fun inline(out: SpannableStringBuilder, line: String) {
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // inline code
                c == '`' -> {
                    val end = line.indexOf('`', i + 1)
                    // Only non-empty code counts: for "``" each backtick is appended as a literal.
                    if (end > i + 1) {
                        val s = out.length
                        // Text between backticks is appended raw, with no further inline parsing.
                        out.append(line.substring(i + 1, end))
                        out.setSpan(TypefaceSpan("monospace"), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(BackgroundColorSpan(Ui.GREY_SOFT), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 1
                        continue
                    }
                    out.append(c); i++
                }
                // bold **
                line.startsWith("**", i) -> {
                    val end = line.indexOf("**", i + 2)
                    // Needs at least one character between the markers; "****" therefore comes out
                    // as literal stars.
                    if (end > i + 2) {
                        val s = out.length
                        // Recursion lets italic, code and links work inside bold.
                        inline(out, line.substring(i + 2, end))
                        out.setSpan(StyleSpan(Typeface.BOLD), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 2
                        continue
                    }
                    out.append(c); i++
                }
                // italic *  — must close with another single * not part of **
                c == '*' -> {
                    // Find closing single * (not preceded/followed by another *)
                    var end = -1
                    var j = i + 1
                    while (j < line.length) {
                        if (line[j] == '*') {
                            val prev = if (j - 1 >= 0) line[j - 1] else ' '
                            val nxt  = if (j + 1 < line.length) line[j + 1] else ' '
                            // A closing star must not touch another star, so a "**" run inside the
                            // line never closes italic.
                            if (prev != '*' && nxt != '*') { end = j; break }
                        }
                        j++
                    }
                    // The body must be non-empty and must not start or end with a space, so "a * b
                    // * c" stays literal; in "2*3*4" the "3" becomes italic.
                    if (end > i + 1 && line[i + 1] != ' ' && (end - 1 >= 0 && line[end - 1] != ' ')) {
                        val s = out.length
                        inline(out, line.substring(i + 1, end))
                        out.setSpan(StyleSpan(Typeface.ITALIC), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = end + 1
                        continue
                    }
                    out.append(c); i++
                }
                c == '[' -> {
                    val close = line.indexOf(']', i + 1)
                    // A link needs "]" directly followed by "("; otherwise the bracket stays
                    // literal.
                    val openParen = if (close >= 0 && close + 1 < line.length && line[close + 1] == '(') close + 1 else -1
                    // The URL ends at the first ")" after the opening parenthesis.
                    val closeParen = if (openParen >= 0) line.indexOf(')', openParen + 1) else -1
                    if (openParen >= 0 && closeParen > openParen) {
                        val rawUrl = line.substring(openParen + 1, closeParen).trim()
                        if (isSafeUrl(rawUrl)) {
                            val s = out.length
                            // Link text is appended raw, without inline styling.
                            out.append(line.substring(i + 1, close))
                            out.setSpan(URLSpan(rawUrl), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            i = closeParen + 1
                        } else {
                            // unsafe scheme → keep raw text, no span
                            out.append(line.substring(i, closeParen + 1))
                            i = closeParen + 1
                        }
                        continue
                    }
                    // An unmatched "[" is appended as a literal and the scan moves on by one
                    // character.
                    out.append(c); i++
                }
                else -> { out.append(c); i++ }
            }
        }
    }
}

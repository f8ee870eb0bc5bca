package team.ruslan.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Лог приложения.
 *
 * Пишет строками в filesDir/logs/app.log: наши события и ошибки. Ротация по
 * размеру: файл больше MAX_BYTES обрезается до последних 150 000 байт.
 */
object AppLog {
    /**
     * When an append pushes the file past this size, it is rewritten with only its last 150,000
     * bytes; the cut may fall mid-line.
     */
    private const val MAX_BYTES = 300_000L

    @Volatile private var file: File? = null
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val lock = Any()

    fun init(context: Context) {
        synchronized(lock) {
            // Later calls return here, so the start line is logged only once.
            if (file != null) return
            val dir = File(context.filesDir, "logs").apply { runCatching { mkdirs() } }
            file = File(dir, "app.log")
            // i takes lock again while init already holds it, which works because JVM monitors are
            // reentrant.
            i("приложение запущено, android ${Build.VERSION.SDK_INT}, ${context.packageName}")
        }
    }

    fun dir(context: Context): File = File(context.filesDir, "logs")

    fun i(msg: String) = write("I", msg, null)

    fun e(msg: String, t: Throwable? = null) = write("E", msg, t)

    private fun write(level: String, msg: String, t: Throwable?) {
        val f = file ?: return
        val line = buildString {
            append(synchronized(fmt) { fmt.format(Date()) }).append(' ').append(level).append(' ').append(msg)
            if (t != null) append('\n').append(Log.getStackTraceString(t))
        }
        synchronized(lock) {
            runCatching {
                f.appendText(line + "\n")
                if (f.length() > MAX_BYTES) {
                    val bytes = f.readBytes()
                    f.writeBytes(bytes.copyOfRange(bytes.size - 150_000, bytes.size))
                }
            }
        }
    }

    /** Хвост файла [name] (app.log / agent.log) последними [lines] строками. */
    fun tail(context: Context, name: String, lines: Int = 500): String {
        val f = File(dir(context), name)
        // A missing or unreadable file yields a bracketed note instead of an exception, so dump
        // always returns text.
        if (!f.exists()) return "($name отсутствует)"
        return runCatching { f.readLines().takeLast(lines).joinToString("\n") }
            .getOrElse { "($name не читается: ${it.javaClass.simpleName})" }
    }

    /** Хвосты обоих логов под заголовками. */
    fun dump(context: Context, lines: Int = 500): String = buildString {
        append("=== app.log (оболочка) ===\n").append(tail(context, "app.log", lines))
        append("\n\n=== agent.log (ядро nanoruslan) ===\n").append(tail(context, "agent.log", lines))
    }
}

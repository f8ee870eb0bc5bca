/*
 * Runs a chat screen whose replies come from a Python module loaded through Chaquopy. engineStart
 * starts the interpreter on a worker thread and calls the module's start with the current
 * settings. Only an "ok" answer stores the module in core and sets coreReady, and every later call
 * checks that state. onResume repeats the start call through syncCore, while reply, engineEvents,
 * engineCancel and engineUndo forward to the module's ask, poll_events_json, cancel and undo.
 * Error strings from the module become chat notes, not assistant messages.
 */
package team.ruslan.app

import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import org.json.JSONArray

class AgentActivity : ChatActivityBase() {

    /**
     * Set only after start returns "ok" and null until then, so reply, cancel and undo fall back
     * to their not-ready paths.
     */
    private var core: PyObject? = null
    /**
     * Read by onResume and engineEvents; it becomes true together with core and nothing here sets
     * it back to false.
     */
    private var coreReady = false

    override fun historyKey() = "agent"
    override fun navTab() = "agent"

    override val agentToolsScreen: Boolean get() = true

    override fun screenTitle() = "Агент"

    override fun hintIdle() =
        "Агент думает дольше, но умеет работать с файлами и командами прямо на телефоне."

    override fun engineStart() {
        setStatus("запускаю ядро…")
        AppLog.i("агент: прошу поднять ядро (сервер ${prefs.effectiveServer()}, " +
                "модель ${prefs.effectiveModel()})")
        // The interpreter start and the module call run off the UI thread, and the resulting
        // message is posted back to the UI thread.
        Thread {
            val msg = try {
                // Python.start is skipped when the interpreter is already running, so a repeated
                // engineStart reuses it.
                if (!Python.isStarted()) Python.start(AndroidPlatform(applicationContext))
                val mod = Python.getInstance().getModule("agent_core")
                val result = mod.callAttr(
                    "start",
                    prefs.effectiveServer(),
                    prefs.providerToken(),
                    prefs.effectiveModel(),
                    filesDir.absolutePath,
                    prefs.sessionId,
                    Gateway.USER_AGENT,
                    prefs.servicesJson(),
                ).toString()
                AppLog.i("агент: ядро ответило «$result»")
                // Any answer other than exactly "ok" counts as a refusal and is shown through
                // GatewayErrors.friendly.
                if (result == "ok") {
                    core = mod
                    coreReady = true
                    "Ядро готово: файлы, поиск, команды, память. Спрашивай."
                } else {
                    // В логе — полная причина отказа, в чате — понятно.
                    "Ядро не запустилось: " + GatewayErrors.friendly(result)
                }
            } catch (t: Throwable) {
                // Полный класс и сообщение — в журнал.
                AppLog.e("агент: сбой запуска ядра", t)
                "Сбой ядра: ${t.message ?: t.javaClass.simpleName}"
            }
            runOnUiThread {
                // After success the status line is cleared; otherwise it keeps saying the agent is
                // unavailable.
                setStatus(if (coreReady) "" else "агент недоступен")
                note(msg)
            }
        }.start()
    }

    // При возвращении на экран тихо передаём в ядро свежие
    // параметры провайдера.
    override fun onResume() {
        super.onResume()
        // Before the first successful start there is no module to resync, so nothing runs.
        if (coreReady) syncCore()
    }

    // Повторный start ядра с текущими настройками; при отказе —
    // запись в журнал и заметка в чате.
    private fun syncCore() {
        val mod = core ?: return
        Thread {
            val msg = try {
                mod.callAttr(
                    "start",
                    prefs.effectiveServer(),
                    prefs.providerToken(),
                    prefs.effectiveModel(),
                    filesDir.absolutePath,
                    prefs.sessionId,
                    Gateway.USER_AGENT,
                    prefs.servicesJson(),
                ).toString()
            } catch (t: Throwable) {
                "error: ${t.message ?: t.javaClass.simpleName}"
            }
            // A thrown exception is folded into an "error: ..." string, so it takes the same
            // logging and note path as a refused start.
            if (msg == "ok") {
                AppLog.i("агент: конфиг синхронизирован (модель ${prefs.effectiveModel()})")
            } else {
                AppLog.e("агент: перестройка на новый конфиг не удалась", IllegalStateException(msg))
                runOnUiThread {
                    note("Ядро не перестроилось на новые настройки: " + GatewayErrors.friendly(msg))
                }
            }
        }.start()
    }

    override fun reply(text: String): Msg {
        val mod = core ?: run {
            AppLog.e("агент: вопрос задан, а ядро не поднято", IllegalStateException(text))
            return Msg("note", "Ядро ещё не готово — подожди пару секунд")
        }
        // Calls ask synchronously on whichever thread reply runs on, and the Python result is
        // turned into text with toString.
        val answer = mod.callAttr("ask", text).toString()
        // Ошибки ядра («error: …», «Error: …» и похожие) показываем
        // заметкой через GatewayErrors.friendly, а не репликой ассистента.
        if (answer.startsWith("error:") ||
            answer.startsWith("Error:") ||
            GatewayErrors.looksLikeError(answer)
        ) {
            return Msg("note", "Агент: " + GatewayErrors.friendly(answer))
        }
        // Остановка по кнопке: ответом станет плашка-заметка.
        if (answer.startsWith("Stopped ")) return Msg("note", "Остановил по твоей кнопке")
        return Msg("assistant", answer)
    }

    // Фоновые события ядра: JSON-массив строк; при любой ошибке — пусто.
    override fun engineEvents(): List<String> {
        if (!coreReady) return emptyList()
        // If the Python call throws, "[]" is used instead, so a failed poll looks the same as an
        // empty queue.
        val json = runCatching { core!!.callAttr("poll_events_json").toString() }
            .getOrDefault("[]")
        return runCatching {
            // Malformed JSON makes this runCatching return an empty list rather than throw.
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrElse { emptyList() }
    }

    override fun engineCancel() {
        // Any exception from cancel is swallowed, and with no core the call does nothing.
        runCatching { core?.callAttr("cancel") }
    }

    override fun engineUndo(turnId: String): String =
        runCatching {
            // Returns the undo result as text; with no core, or when the call throws, it returns
            // an "error: ..." string instead of throwing.
            core?.callAttr("undo", turnId)?.toString() ?: "error: ядро не готово"
        }.getOrElse { "error: ${it.message ?: it.javaClass.simpleName}" }
}

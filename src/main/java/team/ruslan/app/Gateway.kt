/*
 * Sends chat, diagnostic and speech-to-text requests over HttpURLConnection to an OpenAI-style
 * HTTP API, building JSON or multipart bodies from Prefs settings. Every public request first
 * calls reset and then stores its connection in conn, so abort on another thread can disconnect
 * it. Each request path disconnects when done and clears conn only if conn still holds that same
 * connection. Chat goes through streamOrJson, which picks readSse or a one-shot JSON parse by
 * response content type; ping, models and transcribe go through read. Non-2xx responses become
 * IOExceptions whose text comes from humanError, which reads voiceCall to word 400/404 errors.
 */
package team.ruslan.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat / voice client for an OpenAI-compatible endpoint.
 */
class Gateway(private val prefs: Prefs) {
    /**
     * The connection of the request in progress; volatile so abort on the UI thread sees the value
     * a worker thread wrote.
     */
    @Volatile private var conn: HttpURLConnection? = null
    /**
     * Written only by reset: true for transcribe and false for every other request. humanError
     * reads it to choose the voice-model hint.
     */
    @Volatile private var voiceCall = false

    /**
     * Polled by readSse between lines and cleared by reset at the start of each request.
     */
    private val aborted = AtomicBoolean(false)

    /** True once [abort] was called, until the next request resets it. */
    fun isAborted() = aborted.get()

    /** Abort an in-flight request (chat stream or transcription). Safe to call
     *  from the UI thread: disconnecting the HttpURLConnection unblocks the
     *  worker thread reading/writing, which then surfaces an IOException and
     *  exits. */
    fun abort() {
        // The flag is set before disconnecting, so the SSE loop's next check stops it even if the
        // disconnect itself raises nothing.
        aborted.set(true)
        runCatching { conn?.disconnect() }
    }

    /**
     * With no argument this marks the request as a non-voice call.
     */
    private fun reset(voice: Boolean = false) {
        aborted.set(false); voiceCall = voice
    }

    // ---- chat completion -----------------------------------------------

    /**
     * Streams a chat completion (SSE). [onChunk] receives the accumulated
     * (content, reasoning) as text arrives. Returns the final Reply. If the
     * gateway answers with a plain JSON body (some endpoints ignore stream)
     * we fall back to reading it whole and calling [onChunk] once.
     */
    fun chat(history: List<Msg>, onChunk: (String, String) -> Unit = { _, _ -> }): Reply {
        reset()
        // Only the newest 40 messages are sent: with 50 messages, history items 10..49 become
        // recent indices 0..39.
        val recent = history.takeLast(40)
        // Send images only for the last two user messages that have them.
        val sendImages = recent.indices
            .filter { recent[it].role == "user" && recent[it].images.isNotEmpty() }
            .takeLast(2).toSet()

        val arr = JSONArray()
        for ((i, m) in recent.withIndex()) {
            val o = JSONObject().put("role", m.role)
            // For example, user messages with images at recent indices 3, 7 and 12 give sendImages
            // {7, 12}. Image paths that are no longer files are dropped, and if none remain the
            // content is sent as a plain string.
            val paths = if (i in sendImages) m.images.filter { File(it).isFile } else emptyList()
            o.put("content", if (paths.isNotEmpty()) multimodalContent(m.text, paths) else m.text)
            // Earlier reasoning is sent back only for assistant turns that have it.
            if (m.role == "assistant" && m.reasoning.isNotEmpty()) {
                o.put("reasoning_content", m.reasoning)
            }
            arr.put(o)
        }
        val payload = JSONObject()
            .put("model", prefs.effectiveModel())
            .put("messages", arr)
            .put("stream", true)

        return streamOrJson(prefs.effectiveApiBase() + "/chat/completions", payload.toString(), onChunk)
    }

    /**
     * Builds the array form of content: one text part first, then one image_url part per readable
     * file. Every image is sent as a base64 data URL tagged image/jpeg. A file that fails to read
     * is skipped and leaves no trace.
     */
    private fun multimodalContent(text: String, paths: List<String>): JSONArray {
        val c = JSONArray()
        c.put(JSONObject().put("type", "text").put("text", text))
        for (p in paths) {
            val b64 = runCatching {
                val bytes = File(p).readBytes()
                android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
            }.getOrNull() ?: continue
            c.put(
                JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$b64")),
            )
        }
        return c
    }

    private fun streamOrJson(url: String, body: String, onChunk: (String, String) -> Unit): Reply {
        // conn is stored before any network I/O, so abort can also interrupt connecting and
        // writing.
        val c = (URL(url).openConnection() as HttpURLConnection).also { conn = it }
        c.requestMethod = "POST"
        c.connectTimeout = 15_000
        // HttpURLConnection applies this timeout to each blocking read, so a long stream survives
        // as long as bytes keep arriving at least every 300 s.
        c.readTimeout = 300_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "text/event-stream")
        headers(c)
        c.outputStream.use { it.write(body.toByteArray()) }
        // Blocks until the status line arrives; a disconnect from abort surfaces here as an
        // IOException.
        val code = c.responseCode
        if (code !in 200..299) {
            // The error body comes from errorStream, falling back to inputStream; any failure
            // yields an empty string.
            val err = runCatching { (c.errorStream ?: c.inputStream)?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty()
            runCatching { c.disconnect() }
            if (conn === c) conn = null
            throw IOException(humanError(code, err))
        }
        // A missing type counts as non-SSE. Lowercasing and contains make "Text/Event-Stream;
        // charset=utf-8" match too.
        val ctype = (c.contentType ?: "").lowercase()
        val isSse = ctype.contains("text/event-stream")
        AppLog.i("чат: " + if (isSse) "SSE-стрим" else "обычный JSON (шлюз не застримил)")
        return try {
            if (!isSse) {
                val msg = JSONObject(read(c)).getJSONArray("choices").getJSONObject(0).getJSONObject("message")
                // When content is empty, reasoning is used as the content.
                val reasoning = msg.text("reasoning_content")
                val content = msg.text("content").ifEmpty { reasoning }
                onChunk(content, reasoning)
                Reply(content, reasoning)
            } else {
                readSse(c, onChunk)
            }
        } finally {
            runCatching { c.disconnect() }
            if (conn === c) conn = null
        }
    }

    /**
     * Accumulates content and reasoning deltas line by line and reports the running totals through
     * onChunk at a limited rate.
     */
    private fun readSse(c: HttpURLConnection, onChunk: (String, String) -> Unit): Reply {
        val content = StringBuilder()
        val reasoning = StringBuilder()
        c.inputStream.bufferedReader().use { br ->
            var line: String?
            var lastEmit = 0L
            var firstEvent = true
            while (true) {
                // This check runs only between lines. A readLine blocked on the network is woken
                // by abort's disconnect, which throws instead.
                if (aborted.get()) throw IOException("Остановлено")
                line = br.readLine() ?: break
                // Lines without the data: prefix (blank separators, event:, id:, comments) are
                // ignored.
                if (!line.startsWith("data:")) continue
                val data = line.substring(5).trim()
                if (data == "[DONE]") break
                if (data.isEmpty()) continue
                // Lines that are not valid JSON are skipped rather than ending the stream.
                val ev = runCatching { JSONObject(data) }.getOrNull() ?: continue
                // firstEvent becomes false only after an event that reached the delta step. Error
                // events that arrive before any delta stop the stream with a message prefixed
                // "GATEWAY_ERROR: ". Error events that arrive later are skipped.
                if (ev.has("error") && firstEvent) {
                    val err = ev.optJSONObject("error")
                    // If error is a plain string rather than an object, that string becomes the
                    // message.
                    val msg = err?.optString("message") ?: ev.optString("error")
                    val code = err?.optString("code").orEmpty()
                    throw IOException("GATEWAY_ERROR: " + if (code.isNotEmpty()) "$msg (code=$code)" else msg)
                }
                val delta = runCatching { ev.getJSONArray("choices").getJSONObject(0).optJSONObject("delta") }
                    .getOrNull() ?: continue
                // Reasoning models send the other field as JSON null (see text).
                val cd = delta.text("content")
                val rd = delta.text("reasoning_content")
                if (cd.isNotEmpty()) content.append(cd)
                if (rd.isNotEmpty()) reasoning.append(rd)
                val now = System.currentTimeMillis()
                // Throttles UI updates to at most one per 60 ms. lastEmit starts at 0, so the
                // first delta always emits. Deltas at 0, 30 and 70 ms emit at 0 and 70.
                if ((cd.isNotEmpty() || rd.isNotEmpty()) && now - lastEmit >= 60) {
                    onChunk(content.toString(), reasoning.toString())
                    lastEmit = now
                }
                firstEvent = false
            }
        }
        // The final call always delivers text the throttle held back. As in the JSON path,
        // reasoning stands in for empty content.
        val finalContent = content.toString().ifEmpty { reasoning.toString() }
        onChunk(finalContent, reasoning.toString())
        return Reply(finalContent, reasoning.toString())
    }

    // ---- diagnostics ---------------------------------------------------

    fun ping(): String {
        reset()
        val payload = JSONObject()
            .put("model", prefs.effectiveModel())
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "ping")))
            .put("max_tokens", 5)
            .put("stream", false)
        postJson(prefs.effectiveApiBase() + "/chat/completions", payload.toString(), 30_000)
        return "Ключ работает, модель отвечает"
    }

    /**
     * Returns the non-blank id values of the data array, sorted. A response without data gives an
     * empty list.
     */
    fun models(): List<String> {
        reset()
        val body = getJson(prefs.effectiveApiBase() + "/models")
        val data = JSONObject(body).optJSONArray("data") ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until data.length()) {
            val id = data.optJSONObject(i)?.optString("id").orEmpty()
            if (id.isNotEmpty()) out.add(id)
        }
        return out.sorted()
    }

    // ---- voice -----------------------------------------------------------

    /** Multipart upload of `wav` to /audio/transcriptions. Uses the
     *  voice endpoint and voice key. */
    fun transcribe(wav: ByteArray, language: String): String {
        reset(voice = true)
        // A timestamp-based boundary makes a collision with the WAV bytes unlikely, though not
        // impossible.
        val boundary = "----acme" + System.currentTimeMillis()
        val out = ByteArrayOutputStream()
        fun addField(name: String, value: String) {
            out.write("--$boundary\r\n".toByteArray())
            out.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        out.write("--$boundary\r\n".toByteArray())
        out.write("Content-Disposition: form-data; name=\"file\"; filename=\"voice.wav\"\r\n".toByteArray())
        out.write("Content-Type: audio/wav\r\n\r\n".toByteArray())
        out.write(wav)
        out.write("\r\n".toByteArray())
        addField("model", prefs.voiceModel)
        // The language field is omitted when it is empty or "auto", leaving detection to the
        // server.
        if (language.isNotEmpty() && language != "auto") addField("language", language)
        // The closing boundary with trailing dashes ends the multipart body.
        out.write("--$boundary--\r\n".toByteArray())
        val bytes = out.toByteArray()

        val url = prefs.voiceApiBase() + "/audio/transcriptions"
        val c = (URL(url).openConnection() as HttpURLConnection).also { conn = it }
        c.requestMethod = "POST"
        c.connectTimeout = 15_000
        c.readTimeout = 300_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        headers(c, prefs.voiceAuth)   // voice key, not the chat key
        // The byte count is known up front, so the body streams with a fixed Content-Length
        // instead of being buffered again.
        c.setFixedLengthStreamingMode(bytes.size)
        c.outputStream.use { it.write(bytes) }
        val text = read(c)
        // A response without a text field gives an empty string.
        return JSONObject(text).optString("text")
    }

    // ---- transport -----------------------------------------------------

    private fun postJson(url: String, body: String, readTimeout: Int): String {
        val c = (URL(url).openConnection() as HttpURLConnection).also { conn = it }
        c.requestMethod = "POST"
        c.connectTimeout = 15_000
        c.readTimeout = readTimeout
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        headers(c)
        c.outputStream.use { it.write(body.toByteArray()) }
        return read(c)
    }

    private fun getJson(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).also { conn = it }
        c.requestMethod = "GET"
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        headers(c)
        return read(c)
    }

    /**
     * The chat provider token is the default. The Authorization header is added only when the
     * token is non-empty.
     */
    private fun headers(c: HttpURLConnection, token: String = prefs.providerToken()) {
        c.setRequestProperty("User-Agent", USER_AGENT)
        c.setRequestProperty("x-opencode-session", prefs.sessionId)
        // The attribution headers are added only when the effective server contains that host.
        if (prefs.effectiveServer().contains("openrouter.ai")) {
            c.setRequestProperty("HTTP-Referer", "https://acme.example")
            c.setRequestProperty("X-Title", "Acme App")
        }
        if (token.isNotEmpty()) {
            c.setRequestProperty("Authorization", "Bearer $token")
        }
    }

    /** A string field; missing or JSON null is "" (optString would give the word "null"). */
    private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

    /**
     * Reads the whole body from inputStream on 2xx and from errorStream otherwise. A null error
     * stream gives an empty body. The finally block always releases the connection.
     */
    private fun read(c: HttpURLConnection): String {
        try {
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IOException(humanError(code, text))
            return text
        } finally {
            runCatching { c.disconnect() }
            if (conn === c) conn = null
        }
    }

    /**
     * Maps a status code and response body to a user-facing message. The server's text comes from
     * error.message or else detail.
     */
    private fun humanError(code: Int, body: String): String {
        // A body carrying the gateway-error prefix is returned as-is, minus the prefix.
        if (body.startsWith("GATEWAY_ERROR:")) return body.removePrefix("GATEWAY_ERROR:")
        val msg = runCatching {
            val j = JSONObject(body)
            j.optJSONObject("error")?.optString("message") ?: j.optString("detail")
        }.getOrNull().orEmpty()
        return when {
            code == 401 || code == 403 ->
                "Ключ не принят (HTTP $code). Если это запрос за голосом — проверь «Ключ для голоса»: для Groq нужен ключ gsk_..., для acme.example — ключ с https://api.acme.example/register."
            code == 404 || code == 400 -> {
                // On a voice call, or when the server mentions the model or audio,
                // point at the voice model setting.
                val voiceIssue = voiceCall || msg.contains("model", true) || msg.contains("audio", true)
                if (voiceIssue)
                    "Голосовой сервер не знает модель «${prefs.voiceModel}». Для acme.example поставь whisper-1, для Groq напрямую — whisper-large-v3-turbo." +
                        (if (msg.isNotEmpty()) " ($msg)" else "")
                else
                    "HTTP $code · $msg"
            }
            code == 429 -> "Слишком много запросов (HTTP 429). Подожди минуту."
            code == 413 -> "Аудио слишком длинное — запиши короче."
            code in 500..599 -> "Сервер временно недоступен (HTTP $code). Попробуй ещё раз."
            else -> if (msg.isNotEmpty()) "HTTP $code · $msg" else "HTTP $code: ${body.take(200)}"
        }
    }

    companion object {
        /**
         * Sent as User-Agent on every request by headers.
         */
        const val USER_AGENT = "acme-app/1.4.0-dev (Android)"
    }
}

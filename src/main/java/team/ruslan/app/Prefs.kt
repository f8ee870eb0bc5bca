/*
 * Persists the assistant's settings in a private SharedPreferences store and exposes them as typed
 * properties, with defaults applied when a value is read. Chat settings are kept per provider:
 * three ids map onto fixed keys, and every other id gets keys built from its name. currentProvider
 * picks which slot the effective* methods read. activate switches that slot and seeds it through
 * ProviderSlots. Endpoint writes pass through normalizeServer, so stored URLs carry a scheme and
 * no trailing /v1, which the *ApiBase methods then append exactly once.
 */
package team.ruslan.app

import android.content.Context
import java.util.UUID
import org.json.JSONObject

class Prefs(context: Context) {

    /**
     * Holding the application context means this instance does not keep whichever Activity or
     * Service constructed it alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("assistant", Context.MODE_PRIVATE)

    /**
     * Reads fall back to DEFAULT_SERVER when the stored value is blank and drop trailing slashes.
     * Writes are normalized, so apiBase can append /v1 without doubling it. This is the same key
     * the "assistant" provider slot uses.
     */
    var server: String
        get() = stored(KEY_SERVER, DEFAULT_SERVER)
        set(value) = prefs.edit().putString(KEY_SERVER, normalizeServer(value)).apply()

    /**
     * Trimmed on write and on read; an absent key yields an empty string, which hasToken treats as
     * no token.
     */
    var token: String
        get() = prefs.getString(KEY_TOKEN, "")!!.trim()
        set(value) = prefs.edit().putString(KEY_TOKEN, value.trim()).apply()

    /**
     * A blank stored model reads back as DEFAULT_MODEL, so clearing the field restores the default
     * rather than sending an empty model.
     */
    var model: String
        get() = prefs.getString(KEY_MODEL, DEFAULT_MODEL)!!.trim().ifBlank { DEFAULT_MODEL }
        set(value) = prefs.edit().putString(KEY_MODEL, value.trim()).apply()

    /**
     * Same pattern as server, but with its own keys and fallbacks. These are the keys serverKey,
     * tokenKey and modelKey return for the "google" id.
     */
    var googleServer: String
        get() = stored(KEY_GOOGLE_SERVER, URL_GOOGLE)
        set(value) = prefs.edit().putString(KEY_GOOGLE_SERVER, normalizeServer(value)).apply()

    var googleToken: String
        get() = prefs.getString(KEY_GOOGLE_TOKEN, "")!!.trim()
        set(value) = prefs.edit().putString(KEY_GOOGLE_TOKEN, value.trim()).apply()

    var googleModel: String
        get() = prefs.getString(KEY_GOOGLE_MODEL, MODEL_GOOGLE)!!.trim().ifBlank { MODEL_GOOGLE }
        set(value) = prefs.edit().putString(KEY_GOOGLE_MODEL, value.trim()).apply()

    /**
     * Backs the "commandcode" provider slot, using the same fallback-and-normalize pattern as the
     * google properties.
     */
    var commandServer: String
        get() = stored(KEY_COMMAND_SERVER, URL_COMMANDCODE)
        set(value) = prefs.edit().putString(KEY_COMMAND_SERVER, normalizeServer(value)).apply()

    var commandToken: String
        get() = prefs.getString(KEY_COMMAND_TOKEN, "")!!.trim()
        set(value) = prefs.edit().putString(KEY_COMMAND_TOKEN, value.trim()).apply()

    var commandModel: String
        get() = prefs.getString(KEY_COMMAND_MODEL, MODEL_COMMANDCODE)!!
            .trim().ifBlank { MODEL_COMMANDCODE }
        set(value) = prefs.edit().putString(KEY_COMMAND_MODEL, value.trim()).apply()

    /**
     * Stored separately from the chat server even though both default to DEFAULT_SERVER, so
     * speech-to-text can point elsewhere.
     */
    var voiceServer: String
        get() = stored(KEY_VOICE_SERVER, DEFAULT_SERVER)
        set(value) = prefs.edit().putString(KEY_VOICE_SERVER, normalizeServer(value)).apply()

    var voiceModel: String
        get() = prefs.getString(KEY_VOICE_MODEL, DEFAULT_VOICE_MODEL)!!.trim()
            .ifBlank { DEFAULT_VOICE_MODEL }
        set(value) = prefs.edit().putString(KEY_VOICE_MODEL, value.trim()).apply()

    var voiceToken: String
        get() = prefs.getString(KEY_VOICE_TOKEN, "")!!.trim()
        set(value) = prefs.edit().putString(KEY_VOICE_TOKEN, value.trim()).apply()

    var speak: Boolean
        get() = prefs.getBoolean(KEY_SPEAK, false)
        set(value) = prefs.edit().putBoolean(KEY_SPEAK, value).apply()

    var startupPermsDone: Boolean
        get() = prefs.getBoolean(KEY_STARTUP_PERMS, false)
        set(value) = prefs.edit().putBoolean(KEY_STARTUP_PERMS, value).apply()

    /**
     * Unlike the other flags, this one defaults to true when it has never been set.
     */
    var voiceAutoSend: Boolean
        get() = prefs.getBoolean(KEY_VOICE_AUTO, true)
        set(value) = prefs.edit().putBoolean(KEY_VOICE_AUTO, value).apply()

    var sttLanguage: String
        get() = prefs.getString(KEY_STT_LANG, "")!!
        set(value) = prefs.edit().putString(KEY_STT_LANG, value).apply()

    /**
     * Defaults to "assistant", whose slot keys are the same ones server, token and model use.
     */
    var currentProvider: String
        get() = prefs.getString(KEY_PROVIDER, "assistant")!!
        set(value) = prefs.edit().putString(KEY_PROVIDER, value).apply()

    var premium: Boolean
        get() = prefs.getBoolean(KEY_PREMIUM, false)
        set(value) = prefs.edit().putBoolean(KEY_PREMIUM, value).apply()

    /**
     * The setter trims the value; the getter returns an empty string when the key is absent.
     */
    var telegramToken: String
        get() = prefs.getString(KEY_TG_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TG_TOKEN, value.trim()).apply()
    var telegramEnabled: Boolean
        get() = prefs.getBoolean(KEY_TG_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_TG_ENABLED, value).apply()

    var whatsappToken: String
        get() = prefs.getString(KEY_WA_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_WA_TOKEN, value.trim()).apply()
    var whatsappEnabled: Boolean
        get() = prefs.getBoolean(KEY_WA_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_WA_ENABLED, value).apply()

    /**
     * Both the flag and a non-empty token are required, so enabling a service without a token
     * leaves it inactive.
     */
    val telegramActive: Boolean get() = telegramEnabled && telegramToken.isNotEmpty()
    val whatsappActive: Boolean get() = whatsappEnabled && whatsappToken.isNotEmpty()

    /**
     * Checks only the "assistant" token, not the active provider's.
     */
    val hasToken: Boolean get() = token.isNotEmpty()

    /**
     * Built from server alone, whereas effectiveApiBase follows the active provider.
     */
    fun apiBase(): String = server + "/v1"

    /** Endpoint storage key. Other providers use <provider>_server. */
    private fun serverKey(id: String) = when (id) {
        "assistant" -> KEY_SERVER
        "google" -> KEY_GOOGLE_SERVER
        "commandcode" -> KEY_COMMAND_SERVER
        else -> "${id}_server"
    }

    /** API-key storage key. Other providers use <provider>_token. */
    private fun tokenKey(id: String) = when (id) {
        "assistant" -> KEY_TOKEN
        "google" -> KEY_GOOGLE_TOKEN
        "commandcode" -> KEY_COMMAND_TOKEN
        else -> "${id}_token"
    }

    /** Model storage key. Other providers use <provider>_model. */
    private fun modelKey(id: String) = when (id) {
        "assistant" -> KEY_MODEL
        "google" -> KEY_GOOGLE_MODEL
        "commandcode" -> KEY_COMMAND_MODEL
        else -> "${id}_model"
    }

    /** Endpoint currently assigned to a given built-in or custom provider. */
    fun providerServer(id: String = currentProvider): String =
        ProviderSlots.endpointFor(id, prefs.getString(serverKey(id), ""))

    /** API key assigned to a given built-in or custom provider. */
    fun providerToken(id: String = currentProvider): String =
        ProviderSlots.keyFor(prefs.getString(tokenKey(id), ""))

    /** Model assigned to a given built-in or custom provider. */
    fun providerModel(id: String = currentProvider): String =
        ProviderSlots.modelFor(id, prefs.getString(modelKey(id), ""))

    /** Store endpoint/key/model inside the provider slot, without switching. */
    fun setProviderServer(value: String, id: String = currentProvider) =
        prefs.edit().putString(serverKey(id), normalizeServer(value)).apply()

    /**
     * Tokens and models are only trimmed; only the endpoint setter normalizes its value.
     */
    fun setProviderToken(value: String, id: String = currentProvider) =
        prefs.edit().putString(tokenKey(id), value.trim()).apply()

    fun setProviderModel(value: String, id: String = currentProvider) =
        prefs.edit().putString(modelKey(id), value.trim()).apply()

    /**
     * Make the given provider active and store its preset endpoint; the preset
     * model is saved only when the slot has no model yet.
     */
    fun activate(id: String) {
        // Passes the slot's currently stored raw values, so the preset can take existing settings
        // into account.
        val saved = ProviderSlots.preset(
            id,
            prefs.getString(serverKey(id), ""),
            prefs.getString(tokenKey(id), ""),
            prefs.getString(modelKey(id), ""),
        )
        // The outer apply is Kotlin's scope function on the Editor; the apply() inside it is the
        // Editor's own asynchronous commit.
        prefs.edit().putString(KEY_PROVIDER, id).apply {
            putString(serverKey(id), saved.endpoint)
            // The endpoint is always overwritten, but a model is written only when the preset has
            // one and the slot is still blank, so a model the user picked survives re-activation.
            if (saved.model.isNotBlank() && prefs.getString(modelKey(id), "").isNullOrBlank()) {
                putString(modelKey(id), saved.model)
            }
            // A single commit covers the provider id, the endpoint and any seeded model together.
            apply()
        }
    }

    /** Chat endpoint for the active provider. */
    fun effectiveServer(): String = providerServer()

    fun effectiveApiBase(): String = effectiveServer() + "/v1"

    /** Chat model for the active provider. */
    fun effectiveModel(): String = providerModel()

    /** STT endpoint base, taken from the voice server setting. */
    fun voiceApiBase(): String = voiceServer + "/v1"

    /** Voice token, or the main token when no voice token is set. */
    val voiceAuth: String get() = voiceToken.ifEmpty { token }

    /** Service credentials as a JSON string. */
    fun servicesJson(): String = JSONObject().apply {
        // Produces nested objects such as
        // {"telegram":{"enabled":false,"token":""},"whatsapp":{...}}, using the values the getters
        // currently return.
        put("telegram", JSONObject()
            .put("enabled", telegramEnabled).put("token", telegramToken))
        put("whatsapp", JSONObject()
            .put("enabled", whatsappEnabled).put("token", whatsappToken))
    }.toString()

    /** Stable id for this install, created on first use. */
    val sessionId: String
        get() {
            // Once stored, the id is returned unchanged on every later read.
            prefs.getString(KEY_SESSION, null)?.let { return it }
            val fresh = UUID.randomUUID().toString()
            // Editor.apply updates the in-memory map immediately, so a second read before the disk
            // write finishes still returns this id.
            prefs.edit().putString(KEY_SESSION, fresh).apply()
            return fresh
        }

    private fun stored(key: String, fallback: String): String =
        prefs.getString(key, fallback)!!.trim()
            .ifBlank { fallback }.trimEnd('/')

    /**
     * Key names stay private so callers go through the properties. The default and preset
     * constants are public.
     */
    companion object {
        private const val KEY_SERVER = "server"
        private const val KEY_TOKEN = "token"
        private const val KEY_MODEL = "model"
        private const val KEY_GOOGLE_SERVER = "google_server"
        private const val KEY_GOOGLE_TOKEN = "google_token"
        private const val KEY_GOOGLE_MODEL = "google_model"
        private const val KEY_COMMAND_SERVER = "command_server"
        private const val KEY_COMMAND_TOKEN = "command_token"
        private const val KEY_COMMAND_MODEL = "command_model"
        private const val KEY_VOICE_SERVER = "voice_server"
        private const val KEY_VOICE_MODEL = "voice_model"
        private const val KEY_VOICE_TOKEN = "voice_token"
        private const val KEY_STT_LANG = ""
        private const val KEY_SPEAK = "speak"
        private const val KEY_STARTUP_PERMS = "startup_perms_done"
        private const val KEY_VOICE_AUTO = "voice_auto"
        private const val KEY_SESSION = "session_id"
        private const val KEY_PROVIDER = "provider"
        private const val KEY_PREMIUM = "premium"
        private const val KEY_TG_TOKEN = "tg_token"
        private const val KEY_TG_ENABLED = "tg_enabled"
        private const val KEY_WA_TOKEN = "wa_token"
        private const val KEY_WA_ENABLED = "wa_enabled"

        // Fallbacks used when the corresponding chat or voice setting is blank or unset.
        const val DEFAULT_SERVER = "https://api.assistant.example"
        const val DEFAULT_MODEL = "deepseek-v4.1-flash"
        const val DEFAULT_VOICE_MODEL = "whisper-1"

        // Endpoint and model pairs for built-in providers. URL_GOOGLE and URL_COMMANDCODE also
        // serve as read fallbacks for googleServer and commandServer.
        const val URL_OPENROUTER = "https://openrouter.ai/api"
        const val MODEL_OPENROUTER = "nvidia/nemotron-3-ultra-550b-a55b:free"
        const val URL_GOOGLE = "https://generativelanguage.googleapis.com/v1beta/openai"
        const val MODEL_GOOGLE = "gemini-2.5-flash"
        const val URL_COMMANDCODE = "https://api.commandcode.ai/provider"
        const val MODEL_COMMANDCODE = "Qwen/Qwen3.7-Flash"
        const val URL_DEEPSEEK = "https://api.deepseek.com"
        const val MODEL_DEEPSEEK = "deepseek-chat"
        const val URL_OPENCODE_GO = "https://opencode.ai/zen/go"
        const val MODEL_OPENCODE_GO = "deepseek-v4-flash"
        // An endpoint paired with a speech-to-text model instead of a chat model.
        const val GROQ_SERVER = "https://api.groq.com/openai"
        const val GROQ_VOICE_MODEL = "whisper-large-v3-turbo"

        /** Provider id, default model, display name. */
        val PROVIDERS: List<Triple<String, String, String>> = listOf(
            Triple("assistant", DEFAULT_MODEL, "Assistant"),
            Triple("openrouter", MODEL_OPENROUTER, "OpenRouter"),
            Triple("deepseek", MODEL_DEEPSEEK, "DeepSeek"),
            Triple("opencode_go", MODEL_OPENCODE_GO, "OpenCode Go"),
            Triple("google", MODEL_GOOGLE, "Google Gemini"),
            Triple("commandcode", MODEL_COMMANDCODE, "CommandCode"),
            Triple("custom", DEFAULT_MODEL, "Custom"),
        )

        fun normalizeServer(raw: String): String {
            var normalized = raw.trim().trimEnd('/')
            // The match ignores case and strips only one suffix, so "host.test/V1" becomes
            // "host.test", while "host.test/v1/v1" keeps one /v1.
            if (normalized.endsWith("/v1", ignoreCase = true)) {
                normalized = normalized.substring(0, normalized.length - 3).trimEnd('/')
            }
            if (normalized.isNotEmpty() && "://" !in normalized) {
                normalized = "https://$normalized"
            }
            return normalized
        }
    }
}

package team.ruslan.app

// Provider presets: fixed endpoints and default models per preset id.
object ProviderSlots {
    const val RUSLAN = "assistant"
    const val OPENROUTER = "openrouter"
    const val DEEPSEEK = "deepseek"
    const val OPENCODE_GO = "opencode_go"
    const val GOOGLE = "google"
    const val COMMAND = "commandcode"
    const val CUSTOM = "custom"

    private val ENDPOINTS: Map<String, String> = mapOf(
        RUSLAN to "https://api.ruslan.team",
        OPENROUTER to "https://openrouter.ai/api",
        DEEPSEEK to "https://api.deepseek.com",
        OPENCODE_GO to "https://opencode.ai/zen/go",
        GOOGLE to "https://generativelanguage.googleapis.com/v1beta/openai",
        COMMAND to "https://api.commandcode.ai/provider",
        CUSTOM to ""
    )

    // Default model per preset.
    private val MODELS: Map<String, String> = mapOf(
        RUSLAN to "deepseek-v4.1-flash",
        OPENROUTER to "nvidia/nemotron-3-ultra-550b-a55b:free",
        DEEPSEEK to "deepseek-chat",
        OPENCODE_GO to "deepseek-v4-flash",
        GOOGLE to "gemini-2.5-flash",
        COMMAND to "Qwen/Qwen3.7-Flash",
        CUSTOM to "deepseek-v4.1-flash"
    )

    fun defaultEndpoint(id: String): String = ENDPOINTS[id].orEmpty()

    fun defaultModel(id: String): String = MODELS[id] ?: "deepseek-v4.1-flash"

    fun isKnown(id: String): Boolean = id != CUSTOM && ENDPOINTS.containsKey(id)

    fun isCustom(id: String): Boolean = id == CUSTOM

    /** Blank stored value falls back to [fallback]. A stored value is trimmed. */
    fun resolve(value: String?, fallback: String): String =
        value.orEmpty().trim().ifBlank { fallback }

    /** Endpoint for a preset: fixed for known, as-typed (trimmed) for custom. */
    fun endpointFor(id: String, stored: String?): String =
        if (isCustom(id)) stored.orEmpty().trim()
        else defaultEndpoint(id)

    /** Model for a preset: stored value, else the preset's default. */
    fun modelFor(id: String, stored: String?): String =
        resolve(stored, defaultModel(id))

    /** Key stripped of surrounding whitespace. */
    fun keyFor(stored: String?): String = stored.orEmpty().trim()

    data class Preset(val endpoint: String, val key: String, val model: String)

    /** Resolve one preset's triple to use right now. */
    fun preset(id: String, storedEndpoint: String?, storedKey: String?, storedModel: String?): Preset =
        Preset(
            endpointFor(id, storedEndpoint),
            keyFor(storedKey),
            modelFor(id, storedModel)
        )

    /** True when all three values of the preset are non-blank. */
    fun complete(p: Preset): Boolean =
        p.endpoint.isNotBlank() && p.key.isNotBlank() && p.model.isNotBlank()

    /** Whether a preset runs on its own slot (everything but Ruslan). */
    fun isSeparate(id: String): Boolean = id != RUSLAN
}

/*
 * Maps raw gateway error text to a short message in Russian for the user. looksLikeError uses
 * substrings to decide whether a body is an error at all. friendly then checks categories in a
 * fixed order: the first match wins, and when nothing matches it returns the trimmed original
 * text. hasCode finds HTTP status codes only where they stand alone, not inside longer runs of
 * digits.
 */
package team.ruslan.app

/** Разбор тела ошибки шлюза (new-api) в короткое понятное сообщение на русском. */
object GatewayErrors {

    fun looksLikeError(raw: String): Boolean {
        // The text is lowercased once, so every check below uses lowercase search terms.
        val t = raw.trim().lowercase()
        return t.contains("new_api_error") ||
            t.contains("\"error\"") ||
            t.startsWith("error:") ||
            t.contains("pre_consume_token_quota_failed") ||
            t.contains("missing_session") ||
            t.contains("missingsessionid") ||
            t.contains("no available channel") ||
            t.contains("invalid api key") ||
            t.contains("invalid_api_key")
    }

    fun friendly(raw: String): String {
        // removePrefix is case-sensitive, so only a lowercase "error:" is stripped and an "Error:"
        // prefix stays in clean.
        val clean = raw.trim().removePrefix("error:").trim()
        val low = clean.lowercase()

        // Quota errors are checked first, so a body with "quota" and any of these words returns
        // here even if it also carries a 401 or 500 code.
        if (low.contains("quota") && (low.contains("not enough") || low.contains("exceeded") ||
                low.contains("pre_consume"))
        ) {
            return "Не хватает баланса на шлюзе для этого запроса. " +
                "Агент шлёт модели ~10 000 токенов (системный промпт + инструменты), поэтому " +
                "предзапрос дороже обычного чата. Пополни квоту ключа или включи ему безлимит в New API."
        }
        // Ошибки сессии проверяются раньше общих категорий
        if (low.contains("missing_session") || low.contains("missingsessionid") ||
            low.contains("x-opencode-session")
        ) {
            return "Провайдер не узнал сессию. Обновить приложение до 1.0.3 — агент теперь " +
                "шлёт заголовок сессии, как и чат."
        }
        if (low.contains("no available channel")) {
            return "На шлюзе нет канала для этой модели. Проверь название модели в настройках " +
                "(кнопка «Список моделей»)."
        }
        if (low.contains("free tier") || low.contains("only be used from within")) {
            return "Эта модель бесплатна только внутри OpenCode, через API её не дать. " +
                "Выбери другую модель."
        }
        // hasCode keeps "401" from matching inside a longer number such as "14012".
        if (hasCode(low, "401") || low.contains("invalid api key") ||
            low.contains("invalid_api_key") || low.contains("unauthorized")
        ) {
            return "Шлюз не принимает ключ. Проверь поле «Ключ» в настройках."
        }
        if (hasCode(low, "403") || low.contains("forbidden")) {
            return "Доступ к этой модели запрещён для твоего ключа."
        }
        if (hasCode(low, "404") || low.contains("not found")) {
            return "Не нашёл модель или адрес. Проверь сервер и модель в настройках."
        }
        if (hasCode(low, "429") || low.contains("rate limit")) {
            return "Слишком много запросов — подожди минуту и повтори."
        }
        // Status codes are checked before the looser timeout and network words, so a body with
        // both "504" and "timeout" gets the server message.
        if (hasCode(low, "500") || hasCode(low, "502") || hasCode(low, "503") ||
            hasCode(low, "504") || low.contains("bad gateway") || low.contains("gateway timeout")
        ) {
            return "Сервер шлюза сбоит. Попробуй ещё раз через минуту."
        }
        if (low.contains("timed out") || low.contains("timeout")) {
            return "Сервер не ответил вовремя. Попробуй ещё раз."
        }
        if (low.contains("unable to resolve host") || low.contains("failed to connect") ||
            low.contains("connection refused") || low.contains("network")
        ) {
            return "Нет связи с сервером. Проверь адрес в настройках и интернет."
        }
        // No category matched, so the cleaned text is shown as is.
        return clean
    }

    private fun hasCode(low: String, code: String): Boolean {
        // Every occurrence is scanned, because the first one may sit inside a longer number while
        // a later one stands alone.
        var idx = low.indexOf(code)
        while (idx >= 0) {
            // The string edges count as non-digits. In "code 5031" the "503" is followed by "1"
            // and rejected, while in "status 503:" it matches.
            val before = if (idx == 0) ' ' else low[idx - 1]
            val after = if (idx + code.length < low.length) low[idx + code.length] else ' '
            if (!before.isDigit() && !after.isDigit()) return true
            idx = low.indexOf(code, idx + 1)
        }
        return false
    }
}

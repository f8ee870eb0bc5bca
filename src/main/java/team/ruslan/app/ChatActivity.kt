/*
 * Turns a user message into an assistant reply: the user and assistant turns go to the gateway,
 * and partial thinking and answer text stream to the screen as they arrive.
 */
package team.ruslan.app

/**
 * Простой чат: текстовый ответ модели без инструментов, с потоковым выводом мыслей и ответа.
 */
class ChatActivity : ChatActivityBase() {

    override fun screenTitle() = "Чат"

    override fun hintIdle() =
        "Простой чат: быстрый ответ без инструментов. Для задач с файлами и командами открой «Агент»."

    override fun reply(text: String): Msg {
        // В контекст идут только реплики пользователя и ответы модели
        val msgs = history.items.filter { it.role == "user" || it.role == "assistant" }
        // Gateway отдаёт (ответ, мысли).
        val r = gateway.chat(msgs) { answer, thinking ->
            streamUpdate(thinking, answer)
        }
        return Msg(
            "assistant",
            r.text.ifBlank { "(модель вернула пустой ответ)" },
            r.reasoning
        )
    }
}

package team.ruslan.app

/** A single chat message: who said it and what. */
data class Msg(
    val role: String,
    val text: String,
    val reasoning: String = "",
    val time: Long = System.currentTimeMillis(),
    val widget: String = "",
    val images: List<String> = emptyList()
)

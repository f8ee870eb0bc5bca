package team.ruslan.app

/** The assistant figure's visual states. */
enum class RuslanState { OFFLINE, IDLE, LISTENING, THINKING, ANSWERING, SUCCESS, ERROR }

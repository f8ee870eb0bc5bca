/*
 * Carries one reply's text together with its reasoning, which defaults to empty.
 */
package team.ruslan.app

data class Reply(val text: String, val reasoning: String = "")

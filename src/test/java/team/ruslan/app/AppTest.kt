/*
 * Launches each screen under Robolectric and checks what a user first sees: the chat screen's
 * title, its four bottom-bar labels and its colours, then the title of every other screen.
 */
package team.ruslan.app

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun launcherOpensWithTitleBottomBarAndPalette() {
        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        assertEquals("Чат", activity.title)
        val text = screen(activity.window.decorView)
        // Each label only has to appear somewhere in the collected screen text, so order and
        // position are not checked.
        for (tab in listOf("Чат", "Агент", "Файлы", "Настройки")) assertTrue(tab, text.contains(tab))
        assertEquals(activity.getColor(R.color.ruslan_blue), Ui.NEON)
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The first child of the content frame is the screen's root view, and its background must
        // be a plain ColorDrawable or the cast fails.
        assertEquals(activity.getColor(R.color.ruslan_bg), (root.background as ColorDrawable).color)
    }

    @Test
    fun everyScreenOpens() {
        val screens = mapOf<Class<out Activity>, String>(AgentActivity::class.java to "Агент",
            FilesActivity::class.java to "Файлы", SettingsActivity::class.java to "Настройки")
        for ((cls, title) in screens) {
            assertEquals(title, Robolectric.buildActivity(cls).setup().get().title)
        }
    }
}

/*
 * Opens the main screen with no models installed and checks the list it draws: three offered
 * models with their sizes, one Download button each, and none marked installed.
 */
package `fun`.harshit.studybrain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensTheModelList() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().texts()
        assertTrue(screen.contains("Gemma 4 E2B: fast, sees images  (2583 MB)"))
        assertTrue(screen.contains("Gemma 4 E4B: smarter, slower, sees images  (3490 MB)"))
        assertTrue(screen.contains("My fine-tuned model (Gemma 4 E2B, phone-control)  (size comes from the server)"))
        assertEquals(3, screen.count { it == "Download" })
        assertTrue(screen.none { "installed" in it })
    }
}

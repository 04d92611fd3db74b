/*
 * Exercises the main screen's jobs on the fine-tuned model's row against a local HTTPS file
 * server: downloading, pausing and resuming, using and deleting models, and saving or resetting
 * the download address. Each test saves the row's address to preferences before building the
 * activity. The download runs on its own thread, and downloadEnds runs the main looper until the
 * static downloading flag clears and the progress bar is hidden. Results are checked in the models
 * folder and preferences: the finished model, its .part during a download, and a size_ preference
 * for each installed file.
 */
package `fun`.harshit.studybrain

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import java.io.File
import java.io.RandomAccessFile
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.download.DownloadServer

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    @get:Rule val served = TemporaryFolder()
    private lateinit var server: DownloadServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("brain", Context.MODE_PRIVATE)
    private val dir get() = BrainService.modelsDir(app)
    /**
     * The installed file keeps this name even when the address points at the local server's
     * model.litertlm.
     */
    private val custom get() = File(dir, "chikku-gemma-e2b.litertlm")
    private val part get() = File(dir, "chikku-gemma-e2b.litertlm.part")
    /**
     * 120,000,000 bytes, which the screen shows as 120 MB.
     */
    private val size = 120_000_000L
    private val label = "My fine-tuned model (Gemma 4 E2B, phone-control)"

    @Before fun serve() {
        MainActivity.downloading.set(false)
        // Makes HttpsURLConnection trust the server's self-signed certificate; the default is
        // process-wide and static.
        HttpsURLConnection.setDefaultSSLSocketFactory(DownloadServer.ssl.socketFactory)
        // A model-sized file of zeros, sparse on disk.
        RandomAccessFile(served.newFile("model.litertlm"), "rw").use { it.setLength(size) }
        // A few bytes served with 200, for checking that a download too small to be a model is
        // refused.
        served.newFile("page.html").writeText("<html>Not found</html>")
        server = DownloadServer(served.root)
    }

    @After fun stop() = server.close()

    private fun screen(address: String = server.url("model.litertlm")): MainActivity {
        // The address is saved before the activity is built, so the screen starts with it.
        prefs.edit().putString("custom_url", address).apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Waits for the download thread's last redraw: the progress bar is gone. */
    private fun MainActivity.downloadEnds() = waitFor("the download to end") {
        // Checking the flag alone could return before the last redraw has run on the main looper.
        !MainActivity.downloading.get() && views<ProgressBar>().single().visibility == View.GONE
    }

    private fun install(name: String, bytes: Int) {
        File(dir, name).writeBytes(ByteArray(bytes))
        // For the fine-tuned row, the size_ preference replaces "size comes from the server"; 20
        // bytes shows as 0 MB.
        prefs.edit().putLong("size_$name", bytes.toLong()).apply()
    }

    @Test fun downloadInstallsTheFineTunedModel() {
        val screen = screen()
        screen.click("Download")
        screen.downloadEnds()
        assertEquals(size, custom.length())
        // Both the file and the recorded size must equal the served length.
        assertEquals(size, prefs.getLong("size_${custom.name}", 0))
        // A finished download becomes the model in use.
        assertTrue(screen.texts().contains("$label  (120 MB)  installed, in use"))
        assertTrue(screen.texts().contains("Done."))
    }

    @Test fun smallFileIsNotInstalledAndPlainAddressIsRefused() {
        // page.html is a few bytes long, so the screen must refuse it and leave no installed file.
        val screen = screen(server.url("page.html"))
        screen.click("Download")
        screen.downloadEnds()
        assertTrue(screen.texts().any { it.startsWith("Stopped: that does not look like a model file") })
        assertFalse(custom.exists())

        // A plain http address is rejected before saving, so the earlier https address stays in
        // preferences.
        screen.views<EditText>().single().setText("http://localhost/model.litertlm")
        screen.click("Save address")
        assertTrue(screen.texts().contains("The address must start with https://"))
        assertEquals(server.url("page.html"), prefs.getString("custom_url", null))
    }

    @Test fun pauseKeepsThePartAndDownloadResumesIt() {
        // Bytes the server does not have: a whole fresh download would overwrite them.
        part.writeBytes(ByteArray(1_000_000) { 'x'.code.toByte() })
        val screen = screen()
        screen.click("Download")
        // Pause is clicked right after Download, while the 120 MB transfer is still running.
        screen.click("Pause")
        screen.downloadEnds()
        assertTrue(screen.texts().contains("Paused. Tap Download to resume."))
        // The check uses >= because more bytes may have been appended before the pause took hold.
        assertTrue(part.length() >= 1_000_000)
        assertFalse(custom.exists())

        screen.click("Download")
        screen.downloadEnds()
        assertTrue(screen.texts().contains("Done."))
        assertEquals(size, custom.length())
        // The first byte is still 'x', so the download went on from the end of the .part and did
        // not start over.
        assertEquals('x'.code, custom.inputStream().use { it.read() })

        // A whole .part: the server answers 416 and the file is installed as it is.
        screen.click("Delete")
        // Delete removed the finished model, and the .part is now made the full served size, so
        // the next request starts at byte 120,000,000.
        RandomAccessFile(part, "rw").use { it.setLength(size) }
        screen.click("Download")
        screen.downloadEnds()
        assertTrue(screen.texts().contains("Done."))
        assertEquals(size, custom.length())
    }

    @Test fun useMovesTheModelInUse() {
        // With no model preference saved, the first row shows as in use once its file is
        // installed.
        install("gemma-4-E2B-it.litertlm", 10)
        install(custom.name, 20)
        val screen = screen()
        assertTrue(screen.texts().contains("Gemma 4 E2B: fast, sees images  (2583 MB)  installed, in use"))
        // The last "Use" is the fine-tuned row's, so the preference switches to its file.
        screen.click("Use")
        assertEquals(custom.name, prefs.getString("model", null))
        assertTrue(screen.texts().contains("Gemma 4 E2B: fast, sees images  (2583 MB)  installed"))
        assertTrue(screen.texts().contains("$label  (0 MB)  installed, in use"))
    }

    @Test fun deleteRemovesTheModelUnlessADownloadRuns() {
        install(custom.name, 20)
        part.writeText("old")
        val screen = screen()
        // While the flag is set, Delete is refused and the model stays.
        MainActivity.downloading.set(true)
        screen.click("Delete")
        assertTrue(custom.exists())

        MainActivity.downloading.set(false)
        screen.click("Delete")
        // A real delete removes the model, its leftover .part and its size_ preference, so the row
        // goes back to the size-from-server label.
        assertFalse(custom.exists() || part.exists() || prefs.contains("size_${custom.name}"))
        assertTrue(screen.texts().contains("$label  (size comes from the server)"))
    }

    @Test fun saveAndResetTheDownloadAddress() {
        val screen = screen()
        // Saving the address already stored keeps the .part; saving a different one deletes it.
        part.writeText("old")
        screen.views<EditText>().single().setText(server.url("model.litertlm"))
        screen.click("Save address")
        assertTrue(part.exists())
        assertTrue(screen.texts().contains("Address saved."))

        screen.views<EditText>().single().setText(server.url("other.litertlm"))
        screen.click("Save address")
        assertFalse(part.exists())
        assertEquals(server.url("other.litertlm"), prefs.getString("custom_url", null))

        // While a download runs, Save and Reset are both refused, and the stored address stays
        // other.litertlm.
        MainActivity.downloading.set(true)
        screen.views<EditText>().single().setText(server.url("third.litertlm"))
        screen.click("Save address")
        screen.click("Reset")
        assertTrue(screen.texts().contains("Wait for the running download to stop first."))
        assertEquals(server.url("other.litertlm"), prefs.getString("custom_url", null))

        MainActivity.downloading.set(false)
        screen.click("Reset")
        // Reset removes custom_url, and the field shows the built-in default address again.
        assertFalse(prefs.contains("custom_url"))
        assertEquals("https://apps.example/brain/chikku-gemma-e2b.litertlm", screen.views<EditText>().single().text.toString())
    }

    @Test fun leftoverLoadMarkerIsShown() {
        // The marker is left as it would be if a load ended mid-way; the screen reads it on start
        // and names the file and backend.
        File(app.filesDir, "loading.txt").writeText("chikku-gemma-e2b.litertlm gpu")
        assertTrue(screen().texts().contains(
            "The model stopped the app while loading last time (chikku-gemma-e2b.litertlm gpu). It will try the processor again."
        ))
    }
}

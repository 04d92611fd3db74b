/*
 * Calls the tools content provider the way another app of the suite would, with
 * ContentResolver.call on its authority. "list" names the tools and "describe" returns their JSON
 * schema. "run" takes the tool name as arg and its JSON arguments as an "args" string in the
 * Bundle, and answers with a "text" string. The tests set up state directly (model files,
 * preferences, want_gpu, the loading marker, and MainActivity's static downloading and cancel
 * flags) and check that each tool reads or changes that same state. Only brain_ask reaches
 * BrainService, so that test starts the service and runs the main looper while it waits.
 */
package `fun`.harshit.studybrain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Other apps of the suite call the tools through the provider the manifest registers. */
@RunWith(RobolectricTestRunner::class)
class SuiteToolsProviderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("brain", Context.MODE_PRIVATE)
    private val dir get() = BrainService.modelsDir(app)
    private val part get() = File(dir, "chikku-gemma-e2b.litertlm.part")

    /**
     * The !! holds because the provider answers every method with a Bundle, unknown ones included,
     * as the "nap" check shows.
     */
    private fun call(method: String, arg: String? = null, args: String? = null): Bundle =
        app.contentResolver.call(Uri.parse("content://fun.harshit.studybrain.tools"), method, arg,
            args?.let { Bundle().apply { putString("args", it) } })!!

    private fun run(tool: String, args: String? = null) = call("run", tool, args).getString("text")

    /**
     * setLength gives a file of exactly this size without writing data, so megabyte sizes cost
     * nothing.
     */
    private fun file(name: String, bytes: Long) = RandomAccessFile(File(dir, name), "rw").use { it.setLength(bytes) }

    /**
     * Both flags are static on MainActivity and outlive a test, so they are cleared first.
     */
    @Before fun reset() {
        MainActivity.downloading.set(false)
        MainActivity.cancel = false
    }

    @Test fun listAndDescribeTheTools() {
        // The test compares a list, so the order of the tool names matters too.
        assertEquals(listOf("brain_summary", "brain_status", "brain_models_list", "brain_use_model",
            "brain_delete_model", "brain_download_status", "brain_pause_download", "brain_get_processor",
            "brain_set_processor", "brain_get_download_address", "brain_set_download_address", "brain_ask",
            "brain_open"), call("list").getStringArray("tools")!!.toList())

        val tools = JSONArray(call("describe").getString("json"))
        assertEquals(13, tools.length())
        // single fails if brain_ask appears twice or not at all.
        val ask = (0 until 13).map { tools.getJSONObject(it) }.single { it.getString("name") == "brain_ask" }
        assertEquals("read", ask.getString("sensitivity"))
        val params = ask.getJSONObject("params")
        assertTrue(params.getJSONObject("prompt").getBoolean("required"))
        val temperature = params.getJSONObject("temperature")
        assertEquals("number", temperature.getString("type"))
        assertEquals("0 to 1, default 0.2", temperature.getString("description"))
        assertFalse(temperature.getBoolean("required"))

        // An unknown method gets help in "text" rather than an exception.
        assertEquals("Unknown method nap. Use list, describe or run.", call("nap").getString("text"))
    }

    @Test fun statusToolsReadTheAppState() {
        assertEquals("Keel Brain: no model installed. 0 model file(s) on the phone. Runs on the processor. " +
            "It loads on first use and exits after ten idle minutes.", run("brain_summary"))
        assertEquals("No model is installed. Open Keel Brain and download one.", run("brain_models_list"))
        assertEquals("No download is running.", run("brain_download_status"))

        // Sizes drop the fraction of a megabyte: 2,500,000 bytes shows as 2 MB, 3,000,000 as 3 MB
        // and 1,200,000 as 1 MB.
        file("small.litertlm", 2_500_000)
        file("large.litertlm", 3_000_000)
        prefs.edit().putString("model", "large.litertlm").apply()
        // The .part counts as one of the 3 model files, and its model is listed with 0 MB
        // installed plus the partial size.
        file(part.name, 1_200_000)
        File(dir, "want_gpu").writeText("1")
        // The leftover load marker appears only in brain_status, which is the summary followed by
        // a note on the marker.
        File(app.filesDir, "loading.txt").writeText("large.litertlm gpu")
        MainActivity.downloading.set(true)
        val summary = "Keel Brain: using large.litertlm (3 MB). 3 model file(s) on the phone. Runs on the graphics chip. " +
            "A download is running. It loads on first use and exits after ten idle minutes."
        assertEquals(summary, run("brain_summary"))
        assertEquals("$summary Last load did not finish: large.litertlm gpu.", run("brain_status"))
        assertEquals("large.litertlm  3 MB  in use\nsmall.litertlm  2 MB\n" +
            "chikku-gemma-e2b.litertlm  0 MB  (partial download 1 MB)", run("brain_models_list"))
        assertEquals("A download is running. chikku-gemma-e2b.litertlm: 1 MB so far.", run("brain_download_status"))
    }

    @Test fun useAndDeleteModels() {
        file("small.litertlm", 10)
        file("large.litertlm", 20)
        // Only large.litertlm has a size_ preference, and deleting it must remove that preference
        // along with the file.
        prefs.edit().putLong("size_large.litertlm", 20).apply()
        assertEquals("Now using large.litertlm.", run("brain_use_model", """{"file":"large.litertlm"}"""))
        assertEquals("large.litertlm", prefs.getString("model", null))
        // Both use and delete refuse a name that is not in the models folder.
        assertEquals("No installed model called other.litertlm.", run("brain_use_model", """{"file":"other.litertlm"}"""))

        assertEquals("No installed model called other.litertlm.", run("brain_delete_model", """{"file":"other.litertlm"}"""))
        MainActivity.downloading.set(true)
        // As on the screen, delete is refused while a download runs.
        assertEquals("Wait for the running download to stop first.", run("brain_delete_model", """{"file":"large.litertlm"}"""))
        MainActivity.downloading.set(false)
        assertEquals("Deleted large.litertlm.", run("brain_delete_model", """{"file":"large.litertlm"}"""))
        assertFalse(File(dir, "large.litertlm").exists() || prefs.contains("size_large.litertlm"))
    }

    @Test fun pauseAndProcessor() {
        assertEquals("No download is running.", run("brain_pause_download"))
        // With no download running, pausing must leave cancel false.
        assertFalse(MainActivity.cancel)
        MainActivity.downloading.set(true)
        assertEquals("Pausing the download.", run("brain_pause_download"))
        // A running download is paused by setting the static cancel flag.
        assertTrue(MainActivity.cancel)

        assertEquals("Processor (CPU).", run("brain_get_processor"))
        // The processor name is matched without regard to case, and the choice is kept as the
        // want_gpu file, which takes effect at the next load.
        assertEquals("Will use the GPU from the next load.", run("brain_set_processor", """{"processor":"GPU"}"""))
        assertEquals("Graphics chip (GPU).", run("brain_get_processor"))
        assertEquals("Will use the CPU from the next load.", run("brain_set_processor", """{"processor":"cpu"}"""))
        assertFalse(File(dir, "want_gpu").exists())
        assertEquals("Say cpu or gpu.", run("brain_set_processor", """{"processor":"tpu"}"""))
    }

    @Test fun downloadAddress() {
        // With no custom_url saved, the built-in default address is returned.
        assertEquals("https://apps.example/brain/chikku-gemma-e2b.litertlm", run("brain_get_download_address"))
        assertEquals("The address must start with https://",
            run("brain_set_download_address", """{"url":"http://mirror.example/m.litertlm"}"""))
        part.writeText("old")
        // Spaces around the address are trimmed before the https check and the save; the new
        // address deletes the old .part.
        assertEquals("Address saved.", run("brain_set_download_address", """{"url":" https://mirror.example/m.litertlm "}"""))
        assertFalse(part.exists())
        assertEquals("https://mirror.example/m.litertlm", run("brain_get_download_address"))

        part.writeText("new")
        // Saving the address already stored keeps the .part.
        assertEquals("Address saved.", run("brain_set_download_address", """{"url":"https://mirror.example/m.litertlm"}"""))
        assertTrue(part.exists())
        MainActivity.downloading.set(true)
        // As on the screen, a new address is refused while a download runs.
        assertEquals("Wait for the running download to stop first.",
            run("brain_set_download_address", """{"url":"https://other.example/m.litertlm"}"""))
    }

    @Test fun askGoesThroughTheModelService() {
        // The tool answers through the service, so the service must exist and accept binds before
        // brain_ask runs.
        val service = startBrainService()
        file("small.litertlm", 10)
        // The provider is called from another app's binder thread; the reply comes on the main looper.
        var answer: String? = null
        // run blocks until the answer arrives, so on the test thread it would block the only
        // thread that runs the main looper; here it runs on its own thread while waitFor runs the
        // looper.
        Thread { answer = run("brain_ask", """{"prompt":"What is two and two?","temperature":0.5}""") }.start()
        waitFor("the answer") { answer != null }
        // The engine echoes the message, so the answer equals the question.
        assertEquals("What is two and two?", answer)
        // A blank prompt is refused at once, on this thread, with the parameter's name and
        // description.
        assertEquals("Missing prompt: The question.", run("brain_ask", """{"prompt":"  "}"""))
        service.destroy()
    }

    @Test fun openStartsTheScreen() {
        assertEquals("Opening Keel Brain.", run("brain_open"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The provider starts the activity from a context that is not an activity, and Android
        // needs FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun runRefusesBadCalls() {
        assertTrue(run("brain_nap")!!.startsWith("Unknown tool brain_nap. Available: brain_summary, brain_status,"))
        // Arguments that are not a JSON object are refused; an empty object reaches the tool and
        // fails on its missing required parameter.
        assertEquals("args must be a JSON object.", run("brain_use_model", "[\"small.litertlm\"]"))
        assertEquals("Missing file: Model file name from brain_models_list.", run("brain_use_model", "{}"))
    }
}

/*
 * Drives BrainService through the Messenger protocol a client app uses. The test binds with
 * bindService, sends GENERATE, CANCEL, INFO and SHUTDOWN messages that carry a Bundle and a
 * replyTo, and collects every reply the service posts back on the main looper. Replies pile up in
 * one list and are later matched by their what code and their "id" key, so the order of sends
 * matters only where a test clears the list. Each test starts a fresh service with the static
 * download flag cleared and destroys it afterwards. Writing a file into the service's models
 * folder is all it takes to install a model.
 */
package `fun`.harshit.studybrain

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BrainServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir get() = BrainService.modelsDir(app)
    private lateinit var controller: ServiceController<BrainService>
    /**
     * Set by the first send once the bind connects, then reused, so each test binds at most once.
     */
    private var service: Messenger? = null
    private val replies = ArrayList<Message>()
    /**
     * Each reply is copied with Message.obtain because the looper recycles the delivered Message
     * after handleMessage returns, which could later change the data of a kept reference.
     */
    private val client = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(m: Message) { replies.add(Message.obtain(m)) }
    })

    @Before fun bind() {
        // The flag is static and outlives a test, so it is cleared before each one; left true, it
        // would hold off the shutdown and idle exit.
        MainActivity.downloading.set(false)
        controller = startBrainService()
    }

    @After fun destroy() { controller.destroy() }

    /** Binds as a client app does, then sends. */
    private fun send(what: Int, data: Bundle = Bundle()) {
        // Binding happens on the first send; startBrainService has already told Robolectric which
        // binder this intent reaches, and waitFor runs the main looper until onServiceConnected
        // fires.
        if (service == null) {
            app.bindService(Intent(app, BrainService::class.java), object : ServiceConnection {
                override fun onServiceConnected(n: ComponentName, b: IBinder) { service = Messenger(b) }
                override fun onServiceDisconnected(n: ComponentName) {}
            }, Context.BIND_AUTO_CREATE)
            waitFor("the bind") { service != null }
        }
        // Setting replyTo to client is what lets the service answer: every reply lands in client's
        // handler and then in replies.
        service!!.send(Message.obtain(null, what).apply { this.data = data; replyTo = client })
    }

    /**
     * Every turn sends the same system text, so with keep set a later turn can go on with the same
     * conversation, as turn 3 of the first test needs.
     */
    private fun generate(id: Int, prompt: String, keep: Boolean = false) = send(BrainService.GENERATE, Bundle().apply {
        putInt("id", id); putString("system", "Be brief."); putString("prompt", prompt); putBoolean("keep", keep)
    })

    /**
     * Returns the first matching reply, not the latest; a reply without an id key matches id 0,
     * because Bundle.getInt gives 0 for a missing key, which is how INFO_RESULT is read.
     */
    private fun reply(what: Int, id: Int = 0): Bundle {
        waitFor("reply $what") { replies.any { it.what == what && it.data.getInt("id") == id } }
        return replies.first { it.what == what && it.data.getInt("id") == id }.data
    }

    /**
     * Collects the value of key from every reply of this kind for this turn, in arrival order, so
     * a test can check a whole sequence of STATUS or PARTIAL messages.
     */
    private fun said(what: Int, id: Int, key: String) =
        replies.filter { it.what == what && it.data.getInt("id") == id }.map { it.data.getString(key) }

    private fun info(): Bundle {
        // All INFO replies match id 0, so clearing first makes reply return this call's answer
        // rather than an earlier one.
        replies.clear()
        send(BrainService.INFO)
        return reply(BrainService.INFO_RESULT)
    }

    /**
     * The engine's initialize only needs a file longer than zero bytes; the byte count is what
     * INFO reports as the size, e.g. 9 for large.litertlm.
     */
    private fun install(name: String, bytes: Int) = File(dir, name).writeBytes(ByteArray(bytes) { 1 })

    /**
     * ShadowProcess records a killProcess call on this pid instead of ending the test JVM, so this
     * tells whether the service's exit path ran.
     */
    private fun killed() = ShadowProcess.wasKilled(Process.myPid())

    @Test fun generateAnswersThroughTheEngine() {
        // No model file exists yet, so this first request must fail with the install hint instead
        // of reaching the engine.
        send(BrainService.GENERATE, Bundle().apply { putInt("id", 1); putString("prompt", "Hello") })
        assertEquals("No model is installed in Keel Brain yet. Open Keel Brain and download one.",
            reply(BrainService.RESULT, 1).getString("error"))

        install("small.litertlm", 5)
        generate(2, "Say hello to the suite", keep = true)
        val result = reply(BrainService.RESULT, 2)
        // The engine streams the message text back word by word, so the full answer equals the
        // prompt.
        assertEquals("Say hello to the suite", result.getString("text"))
        assertEquals("CPU", result.getString("backend"))
        assertEquals("small.litertlm", result.getString("model"))
        // A first turn reports three stages: loading the model, reading the system instructions,
        // then writing.
        assertEquals(listOf("Loading the model into memory (the first time can take 30 s)",
            "Reading about 7 tokens of instructions (once per chat)", "Writing the answer"),
            said(BrainService.STATUS, 2, "status"))
        assertEquals("Say hello to the suite", said(BrainService.PARTIAL, 2, "text").last())
        // loading.txt marks a load in progress; after a finished load it must be gone, or the
        // screen would report a failed load on its next start.
        assertFalse(File(app.filesDir, "loading.txt").exists())

        // The same system text and temperature with keep: the conversation goes on.
        generate(3, "And again", keep = true)
        assertEquals("And again", reply(BrainService.RESULT, 3).getString("text"))
        // A continued turn skips loading and the instructions, so only two stages are reported.
        assertEquals(listOf("Reading your message", "Writing the answer"), said(BrainService.STATUS, 3, "status"))

        // Another model with the GPU marker: loaded anew, on the GPU.
        install("large.litertlm", 9)
        // The want_gpu marker and the model preference both change before turn 4, which has no
        // keep, so the service must load large.litertlm anew on the GPU backend.
        File(dir, "want_gpu").writeText("1")
        app.getSharedPreferences("brain", Context.MODE_PRIVATE).edit().putString("model", "large.litertlm").apply()
        generate(4, "Now on the graphics chip")
        val gpu = reply(BrainService.RESULT, 4)
        assertEquals("GPU", gpu.getString("backend"))
        assertEquals("large.litertlm", gpu.getString("model"))
    }

    @Test fun cancelStopsOnlyTheTurnItNames() {
        install("small.litertlm", 5)
        // Streaming 300 words at 20 ms each takes about 6 s, long enough for a CANCEL to arrive
        // mid-answer.
        val long = "word ".repeat(300)
        // Twelve words stream in about 240 ms; waiting for the first PARTIAL proves the turn has
        // started before the cancel is sent.
        generate(5, "one two three four five six seven eight nine ten eleven twelve")
        reply(BrainService.PARTIAL, 5)
        // Id 99 names no running turn, so turn 5 must still finish without an error.
        send(BrainService.CANCEL, Bundle().apply { putInt("id", 99) })
        assertNull(reply(BrainService.RESULT, 5).getString("error"))

        // A cancel carrying the turn's own id stops it, and so does one carrying id 0.
        for ((id, cancel) in listOf(6 to 6, 7 to 0)) {
            generate(id, long)
            reply(BrainService.PARTIAL, id)
            send(BrainService.CANCEL, Bundle().apply { putInt("id", cancel) })
            assertEquals("Cancelled", reply(BrainService.RESULT, id).getString("error"))
        }
    }

    @Test fun infoTellsTheModelAndWhetherItIsLoaded() {
        install("small.litertlm", 5)
        install("large.litertlm", 9)
        app.getSharedPreferences("brain", Context.MODE_PRIVATE).edit().putString("model", "large.litertlm").apply()
        val before = info()
        assertEquals("large.litertlm", before.getString("model"))
        assertEquals(9L, before.getLong("bytes"))
        // Both lists are sorted before comparing, so the test does not depend on the order in
        // which the service lists files.
        assertArrayEquals(arrayOf("large.litertlm", "small.litertlm"), before.getStringArray("installed")!!.sortedArray())
        assertEquals("CPU", before.getString("backend"))
        // A model is chosen but not yet loaded; only the GENERATE below loads it.
        assertFalse(before.getBoolean("loaded"))

        generate(1, "Load it")
        reply(BrainService.RESULT, 1)
        assertTrue(info().getBoolean("loaded"))
    }

    @Test fun shutdownAndIdleExitWaitForADownload() {
        install("small.litertlm", 5)
        generate(1, "Start the idle timer")
        reply(BrainService.RESULT, 1)

        // While a download runs in this process, neither SHUTDOWN nor a full idle period may end
        // the process.
        MainActivity.downloading.set(true)
        send(BrainService.SHUTDOWN)
        // Advancing the shadow clock by one whole IDLE_MS makes the idle timer started by turn 1
        // due on the next looper run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BrainService.IDLE_MS))
        info()  // the work queue has passed SHUTDOWN and the idle exit
        assertFalse(killed())

        MainActivity.downloading.set(false)
        // Once the flag clears, the next idle period must end the process.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BrainService.IDLE_MS))
        info()
        assertTrue(killed())

        // With the recorded kill cleared, the last check sees only what SHUTDOWN itself does when
        // no download runs; it needs no idle wait.
        ShadowProcess.clearKilledProcesses()
        send(BrainService.SHUTDOWN)
        waitFor("the process to end") { killed() }
    }

    @Test fun testTheModelShowsTheAnswer() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.click("Test the model")
        // With no model installed, the screen shows the service's install hint after "Failed: ".
        waitFor("the failure") { screen.texts().any { it.startsWith("Failed") } }
        assertTrue(screen.texts().contains(
            "Failed: No model is installed in Keel Brain yet. Open Keel Brain and download one."))

        install("small.litertlm", 5)
        screen.click("Test the model")
        // The engine echoes the message, so the screen shows its own test prompt in quotes,
        // followed by the backend.
        waitFor("the answer") { screen.texts().contains("\"In five words, say hello from my phone.\" (CPU)") }
    }
}

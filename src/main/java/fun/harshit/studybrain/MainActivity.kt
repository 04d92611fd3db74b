/*
 * Lists the downloadable on-device models, fetches one at a time on a background thread into a
 * resumable ".part" file, and binds to BrainService to run a short test prompt. Every screen
 * change goes through render(), which clears the layout and rebuilds it from the files in the
 * models directory and the "brain" preferences (chosen model, recorded sizes, custom address). The
 * companion object holds the state shared by the worker thread and whichever activity instance is
 * alive: the single-download flag, the pause flag and the current activity. The worker never
 * touches views directly; it posts through onUi, so progress keeps reaching the screen after the
 * activity is recreated. The test path runs test(), then the bind, then onServiceConnected, then
 * sendTest(), and the reply handler writes the service's answer into the output line.
 */
package `fun`.harshit.studybrain

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/** Screen to download, pick and test the on-device models. */
class MainActivity : Activity() {
    companion object {
        /**
         * Set by compareAndSet in download() and cleared only in the worker's finally block, so at
         * most one download runs across all instances; Delete, Save address, Reset and the
         * Download/Pause label all read it.
         */
        val downloading = AtomicBoolean(false)
        /**
         * Raised by the Pause button and read by the worker between buffer reads; download()
         * clears it before starting a new thread.
         */
        @Volatile var cancel = false

        /**
         * Static handle so a download outlives the activity: the worker thread
         * posts to whichever activity is current, never captured state.
         */
        @Volatile private var current: MainActivity? = null

        /**
         * If no activity is current, the update is silently dropped. Otherwise it runs on the main
         * thread against the activity that was current when the post was made.
         */
        private fun onUi(f: (MainActivity) -> Unit) {
            current?.let { a -> a.ui.post { f(a) } }
        }
    }

    val ui = Handler(Looper.getMainLooper())
    /**
     * These views are recreated on every render(), so nothing may keep a reference to them across
     * a redraw. The worker therefore reaches them through onUi each time.
     */
    private lateinit var bar: ProgressBar
    private lateinit var status: TextView
    private lateinit var out: TextView
    private lateinit var body: LinearLayout

    private var svc: Messenger? = null
    private var bound = false
    /**
     * Answers from BrainService arrive here because sendTest() sets this messenger as replyTo.
     */
    private val reply = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(m: Message) {
            // Only RESULT messages are handled; everything else is ignored.
            if (m.what != BrainService.RESULT) return
            // An "error" string wins over the text. Otherwise the trimmed text, cut to 160
            // characters, is shown in quotes, followed by the backend name.
            out.text = m.data.getString("error")?.let { "Failed: $it" }
                ?: "\"${m.data.getString("text").orEmpty().trim().take(160)}\" (${m.data.getString("backend")})"
        }
    })
    private val conn = object : ServiceConnection {
        // Binding happens only from test(), so the test prompt is sent as soon as the connection
        // exists.
        override fun onServiceConnected(n: ComponentName, b: IBinder) { svc = Messenger(b); sendTest() }
        override fun onServiceDisconnected(n: ComponentName) {
            svc = null
            // The model process died: replace a pending loading message.
            ui.post {
                // The check must come before render(), because render() replaces out with an empty
                // TextView.
                val loading = out.text.toString().startsWith("Loading")
                render()
                if (loading) out.text = "The model process stopped. Open this screen again to see why."
            }
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A download thread started by an earlier instance now posts its progress to this one.
        current = this
        val sv = ScrollView(this); body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(40, 80, 40, 80) }
        sv.addView(body); setContentView(sv)
        render()
    }

    override fun onDestroy() {
        // Only clear the pointer if it is still this instance; a newer instance may already have
        // replaced it.
        if (current === this) current = null
        if (bound) { runCatching { unbindService(conn) }; bound = false }
        svc = null
        super.onDestroy()
    }

    private fun text(s: String, size: Float = 14f, bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = size; if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 12, 0, 4)
        }

    /**
     * mb is the nominal size in megabytes. It feeds the fallback completeness checks and the
     * progress total when the server sends no length.
     */
    private class Model(
        val file: String, val label: String, val mb: Int, val url: String, val custom: Boolean = false
    )

    /** The fine-tuned model's address lives in prefs so it can be changed
     *  without a rebuild; this is the default. */
    private val CUSTOM_FILE = "chikku-gemma-e2b.litertlm"
    private val DEFAULT_CUSTOM_URL = "https://apps.example/brain/chikku-gemma-e2b.litertlm"
    private fun customUrl() = getSharedPreferences("brain", MODE_PRIVATE)
        .getString("custom_url", null)?.takeIf { it.isNotBlank() && it.startsWith("https://") }
        ?: DEFAULT_CUSTOM_URL

    /**
     * A getter rather than a stored list, so each render() and each download picks up the latest
     * saved custom address.
     */
    private val models get() = listOf(
        Model(
            "gemma-4-E2B-it.litertlm", "Gemma 4 E2B: fast, sees images", 2583,
            "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
        ),
        Model(
            "gemma-4-E4B-it.litertlm", "Gemma 4 E4B: smarter, slower, sees images", 3490,
            "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/main/gemma-4-E4B-it.litertlm",
        ),
        Model(CUSTOM_FILE, "My fine-tuned model (Gemma 4 E2B, phone-control)", 1500,
            customUrl(), custom = true),
    )

    private fun render() {
        body.removeAllViews()
        body.addView(text("Keel Brain", 24f, bold = true))
        body.addView(text(
            "Runs an AI model on this phone for Study Home. It loads when used " +
            "and exits after ten idle minutes, so it costs no battery while you " +
            "are not using it. Pictures and screen text stay on the phone."
        ))
        val dir = BrainService.modelsDir(this)
        val current = BrainService.chosen(this)
        for (m in models) {
            val f = File(dir, m.file)
            val prefs = getSharedPreferences("brain", MODE_PRIVATE)
            /** Size recorded at download time: an exact check when present,
             *  otherwise 0 and the file is compared with the expected size. */
            val recorded = prefs.getLong("size_${m.file}", 0L)
            // Without a recorded size, the file counts as installed once it exceeds 90% of the
            // nominal size. For E2B that means 2583 × 900,000 = 2,324,700,000 bytes.
            val installed = f.exists() && if (recorded > 0) f.length() == recorded
            else f.length() > m.mb * 900_000L
            // ", in use" is added only when BrainService.chosen() returns a file with this exact
            // name.
            val tag = if (installed) "  installed" + if (current?.name == m.file) ", in use" else "" else ""
            // For the custom model the nominal 1500 MB is not authoritative, so the real file size
            // is shown once it is installed.
            val size = when {
                !m.custom -> "  (${m.mb} MB)"
                !installed -> "  (size comes from the server)"
                else -> "  (${f.length() / 1_000_000} MB)"
            }
            body.addView(text(m.label + size + tag, 15f, bold = true))
            body.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                if (installed) {
                    addView(Button(this@MainActivity).apply {
                        text = "Use"
                        setOnClickListener {
                            getSharedPreferences("brain", MODE_PRIVATE)
                                .edit().putString("model", m.file).apply()
                            render()
                        }
                    })
                    addView(Button(this@MainActivity).apply {
                        text = "Delete"
                        setOnClickListener {
                            // Nothing is deleted while a download runs.
                            if (downloading.get()) return@setOnClickListener
                            // The final file, any leftover partial and the recorded size are all
                            // removed, so a later download starts from zero and is checked afresh.
                            f.delete()
                            File(dir, "${m.file}.part").delete()
                            getSharedPreferences("brain", MODE_PRIVATE)
                                .edit().remove("size_${m.file}").apply()
                            render()
                        }
                    })
                } else {
                    addView(Button(this@MainActivity).apply {
                        // The label is fixed at render time. While any download runs, every
                        // uninstalled model shows Pause, and tapping it stops whichever download
                        // is running.
                        text = if (downloading.get()) "Pause" else "Download"
                        setOnClickListener {
                            // Single button: pauses while a download runs
                            // (flag → thread stops between buffers, the .part on
                            // disk is the checkpoint), downloads otherwise —
                            // the thread resumes from whatever .part holds.
                            if (downloading.get()) cancel = true else download(m)
                        }
                    })
                }
            })
            if (m.custom) addCustomUrlControls()
        }
        // The maximum is 1000, so progress is in tenths of a percent.
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; visibility = if (downloading.get()) View.VISIBLE else View.GONE }
        body.addView(bar)
        status = text("Download once on Wi-Fi. It resumes if interrupted.", 12f)
        body.addView(status)
        // A breadcrumb left behind when loading the model stopped the app.
        val loading = File(filesDir, "loading.txt")
        if (loading.exists()) body.addView(text(
            "The model stopped the app while loading last time " +
            "(${runCatching { loading.readText() }.getOrDefault("")}). " +
            "It will try the processor again.", 12f
        ))
        body.addView(Button(this).apply { text = "Test the model"; setOnClickListener { test() } })
        // out is recreated empty on each render, which is why the service-disconnect handler saves
        // its state before redrawing.
        out = text("", 12f)
        body.addView(out)
    }

    /** Address editor for the fine-tuned model. Changing it deletes the stale
     *  partial (its bytes belong to the old URL); a finished file is kept. */
    private fun addCustomUrlControls() {
        val prefs = getSharedPreferences("brain", MODE_PRIVATE)
        body.addView(text("Download address of the fine-tuned model", 12f))
        val field = EditText(this).apply {
            setText(customUrl()); setSingleLine(); textSize = 12f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        body.addView(field)
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(this@MainActivity).apply {
                text = "Save address"
                setOnClickListener {
                    val url = field.text.toString().trim()
                    if (!url.startsWith("https://")) {
                        status.text = "The address must start with https://"
                        return@setOnClickListener
                    }
                    if (downloading.get()) {
                        status.text = "Wait for the running download to stop first."
                        return@setOnClickListener
                    }
                    // The partial is discarded only when the address really changes. Comparing
                    // with customUrl() means saving the default address again keeps the partial.
                    if (url != customUrl())
                        File(BrainService.modelsDir(this@MainActivity), "$CUSTOM_FILE.part").delete()
                    prefs.edit().putString("custom_url", url).apply()
                    render(); status.text = "Address saved."
                }
            })
            addView(Button(this@MainActivity).apply {
                text = "Reset"
                setOnClickListener {
                    if (downloading.get()) {
                        status.text = "Wait for the running download to stop first."
                        return@setOnClickListener
                    }
                    // Reset always discards the partial, even when the address was already the
                    // default.
                    File(BrainService.modelsDir(this@MainActivity), "$CUSTOM_FILE.part").delete()
                    prefs.edit().remove("custom_url").apply()
                    render()
                }
            })
        })
    }

    private fun download(m: Model) {
        // A second tap, or a tap from another instance, is refused while the flag is set.
        if (!downloading.compareAndSet(false, true)) {
            status.text = "A download is already running."
            return
        }
        cancel = false
        render(); bar.visibility = View.VISIBLE
        // The thread uses the application context, so a running download does not keep this
        // activity alive.
        val appCtx = applicationContext
        Thread {
            val dir = BrainService.modelsDir(appCtx)
            val part = File(dir, m.file + ".part")
            val final = File(dir, m.file)
            var conn: HttpURLConnection? = null
            try {
                // Resume from the bytes already in the .part file.
                var from = if (part.exists()) part.length() else 0L
                fun openAt(offset: Long) = (URL(m.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000; readTimeout = 60_000; instanceFollowRedirects = true
                    // Identity encoding, so Content-Length is the size of the
                    // bytes written to disk.
                    setRequestProperty("Accept-Encoding", "identity")
                    if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
                }
                conn = openAt(from)
                var code = conn.responseCode
                // 416 = the server says our Range starts at/after its file end.
                // If the server's total size equals the .part on disk, the file
                // is complete; otherwise start over from zero.
                if (code == 416) {
                    val total = conn.getHeaderField("Content-Range")
                        ?.substringAfter('/', "")?.trim()?.toLongOrNull()
                    conn.disconnect()
                    // For example, a .part of 2,583,000,000 bytes with N = 2,583,000,000 is
                    // already complete, so it is renamed into place without any transfer.
                    if (from > 0 && total == from) {
                        if (final.exists()) final.delete()
                        if (!part.renameTo(final)) throw IllegalStateException("Couldn't save the file")
                        appCtx.getSharedPreferences("brain", MODE_PRIVATE).edit()
                            .putLong("size_${m.file}", final.length()).apply()
                        onUi { it.status.text = "Done." }
                        return@Thread
                    }
                    part.delete(); from = 0
                    conn = openAt(0); code = conn.responseCode
                }
                if (code == 206) {
                    // The partial answer must start exactly where the .part
                    // ends; otherwise discard the partial and fetch it whole.
                    val start = conn.getHeaderField("Content-Range")
                        ?.substringAfter("bytes ", "")?.substringBefore('-')?.trim()?.toLongOrNull()
                    if (start != from) {
                        conn.disconnect(); part.delete(); from = 0; conn = openAt(0); code = conn.responseCode
                    }
                }
                if (code != 200 && code != 206) throw IllegalStateException("HTTP $code")
                // A 200 reply to a Range request means the server sent the whole file. Writing
                // then restarts at zero through setLength(0) below.
                val resumed = code == 206
                val serverLen = conn.contentLengthLong
                // Exact size of the whole file, or -1 when the server doesn't
                // say; used to refuse a file that ended early.
                val expected = if (resumed && serverLen > 0) serverLen + from
                    else if (!resumed && serverLen > 0) serverLen else -1L
                // The nominal size is used only for the progress bar when the real size is
                // unknown.
                val total = if (expected > 0) expected else m.mb * 1_000_000L
                var done = if (resumed) from else 0L
                var lastUi = 0L
                RandomAccessFile(part, "rw").use { raf ->
                    if (resumed) raf.seek(from) else raf.setLength(0)
                    val buf = ByteArray(256 * 1024)
                    conn.inputStream.use { input ->
                        while (true) {
                            if (cancel) break // keep the .part on disk: that IS the checkpoint
                            val n = input.read(buf); if (n < 0) break
                            raf.write(buf, 0, n); done += n
                            val now = System.currentTimeMillis()
                            // Screen updates are throttled to one every 500 ms. d and t are copied
                            // so the posted lambda sees fixed values.
                            if (now - lastUi > 500) {
                                lastUi = now
                                val d = done; val t = total
                                onUi { a ->
                                    a.bar.progress = (1000 * d / t).toInt().coerceIn(0, 1000)
                                    a.status.text = "${d / 1_000_000} of ${t / 1_000_000} MB"
                                }
                            }
                        }
                        // A pause leaves before the completeness checks and the rename. The
                        // finally block still releases the flag and redraws the screen.
                        if (cancel) { onUi { it.status.text = "Paused. Tap Download to resume." }; return@Thread }
                    }
                }
                // Refuse to install a file the server did not finish sending.
                if (expected > 0 && done != expected)
                    throw IllegalStateException("the connection ended early (${done / 1_000_000} of ${expected / 1_000_000} MB)")
                else if (expected <= 0 && done <= m.mb * 900_000L)
                    throw IllegalStateException("the file looks incomplete (${done / 1_000_000} MB)")
                // A custom URL that serves something small (such as a web page
                // instead of the model file) must never be installed.
                if (m.custom && done < 100_000_000)
                    throw IllegalStateException("that does not look like a model file (only ${done / 1_000_000} MB). Check the address.")
                if (final.exists()) final.delete()
                // The size is recorded only after the rename succeeds, so render() can afterwards
                // use its exact check.
                if (!part.renameTo(final)) throw IllegalStateException("Couldn't save the file")
                appCtx.getSharedPreferences("brain", MODE_PRIVATE).edit()
                    .putLong("size_${m.file}", final.length()).apply()
                onUi { it.status.text = "Done." }
            } catch (t: Throwable) {
                // Keep the partial so a retry resumes instead of restarting.
                val why = t.message
                // The .part is left untouched here, so Download resumes from its length. A failed
                // rename or size check also lands here.
                onUi { it.status.text = "Stopped: $why. Tap Download to resume." }
            } finally {
                // Disconnect before releasing the single-download lock.
                runCatching { conn?.disconnect() }
                downloading.set(false)
                // The redraw keeps the outcome posted just before it on the status line.
                onUi { val said = it.status.text; it.render(); it.status.text = said }
            }
        }.start()
    }

    private fun sendTest() {
        svc?.let {
            val b = Bundle().apply {
                // The request always uses id 1, a fixed system prompt and temperature 0.3.
                putInt("id", 1)
                putString("system", "You are a terse assistant.")
                putString("prompt", "In five words, say hello from my phone.")
                putFloat("temp", 0.3f)
            }
            try { it.send(Message.obtain(null, BrainService.GENERATE).apply { data = b; replyTo = reply }) }
            catch (t: Throwable) { out.text = "Failed: ${t.message}" }
        }
    }

    private fun test() {
        out.text = "Loading the model… the first time can take half a minute."
        // Already connected: send again without binding.
        if (svc != null) { sendTest(); return }
        // Never stack binds.
        if (bound) return
        // The result is stored so that onDestroy unbinds and a second tap does not bind again
        // while the connection is pending.
        bound = bindService(Intent(this, BrainService::class.java), conn, BIND_AUTO_CREATE)
        if (!bound) {
            // The connection is released even though the bind failed, and bound stays false so a
            // later tap can try again.
            runCatching { unbindService(conn) }
            out.text = "Couldn't start the model process."
        }
    }
}

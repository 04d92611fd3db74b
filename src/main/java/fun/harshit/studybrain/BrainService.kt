package `fun`.harshit.studybrain

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BrainService : Service() {
    companion object {
        const val GENERATE = 1
        const val RESULT = 2
        const val PARTIAL = 3
        const val STATUS = 4
        const val SHUTDOWN = 5
        const val INFO = 6
        const val INFO_RESULT = 7
        const val CANCEL = 8
        const val IDLE_MS = 10 * 60 * 1000L
        // Hard cap so a model that hangs or forgets to stop cannot freeze the queue.
        private const val ANSWER_TIMEOUT_S = 140L
        private const val TOKEN_BUDGET = 9500
        fun modelsDir(ctx: Context) = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "models").apply { mkdirs() }

        fun chosen(ctx: Context): File? {
            // Sorted by size, so the smallest package is used when the saved choice is missing or
            // no longer installed.
            val list = (modelsDir(ctx).listFiles() ?: emptyArray<File>()).filter { it.name.endsWith(".litertlm") }.sortedBy { it.length() }
            val pref = ctx.getSharedPreferences("brain", MODE_PRIVATE).getString("model", "")
            return list.find { it.name == pref } ?: list.firstOrNull()
        }
    }

    /**
     * All engine and conversation state is touched only on this single thread, which also keeps
     * requests in order.
     */
    private val thread = HandlerThread("brain").apply { start() }
    private val work = Handler(thread.looper)
    private var engine: Engine? = null
    private var conv: Conversation? = null
    private var convKey = 0
    private var convUses = 0
    private var convChars = 0
    private var loaded = ""
    private var backendName = ""
    private val closing = AtomicBoolean(false)

    // Read from the main thread by cancelCurrent().
    @Volatile private var curLatch: CountDownLatch? = null
    @Volatile private var curConv: Conversation? = null
    @Volatile private var curId = 0

    // Written on the work thread, read on the main thread.
    @Volatile private var busy = false
    @Volatile private var cancelled = false   // set by CANCEL, checked on return

    private val idleExit: Runnable = Runnable {
        // Stay alive while a generation or a model download runs, and check again later.
        if (!busy && !MainActivity.downloading.get()) android.os.Process.killProcess(android.os.Process.myPid())
        else work.postDelayed(idleExit, IDLE_MS)
    }

    // handleMessage runs on the main thread; real work is re-posted onto the service's own queue
    // below. CANCEL is handled here so it can reach the generation that is in flight.
    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == CANCEL) {
                val id = msg.data.getInt("id", 0)
                // An id of 0 cancels whatever turn is running; any other id only cancels a
                // matching turn, so a late cancel for a finished request does not hit the next
                // one.
                if (busy && (id == 0 || id == curId)) cancelCurrent()
                return
            }
            // While a generation runs, SHUTDOWN ends the process at once instead of waiting behind it.
            if (msg.what == SHUTDOWN && busy && !MainActivity.downloading.get()) {
                android.os.Process.killProcess(android.os.Process.myPid())
                return
            }
            // The incoming Message is recycled once handleMessage returns, so a copy is queued for
            // the work thread.
            val m = Message.obtain(msg)
            work.post { process(m) }
        }
    })

    override fun onBind(i: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        work.removeCallbacks(idleExit)
        // This is posted so that queued work finishes before the engine is closed and the thread
        // quits.
        work.post { closeEngineOnce(); thread.quitSafely() }
        super.onDestroy()
    }

    // Called from the main thread (CANCEL) while the work thread is generating: it only cancels
    // the turn and never closes the Conversation.
    private fun cancelCurrent() {
        cancelled = true
        runCatching { curConv?.cancelProcess() }
        curLatch?.countDown()
    }

    private fun closeEngineOnce() {
        // Runs at most once per service instance, whether reached from SHUTDOWN or onDestroy.
        if (!closing.compareAndSet(false, true)) return
        dropConv()
        runCatching { engine?.close() }
        engine = null; loaded = ""
    }

    private fun process(msg: Message) {
        if (msg.what == SHUTDOWN) {
            // Keep the process while a model download runs.
            if (MainActivity.downloading.get()) { dropConv(); return }
            closeEngineOnce(); android.os.Process.killProcess(android.os.Process.myPid()); return
        }
        if (msg.what == INFO) {
            // Answers without loading the engine.
            val m = chosen(this)
            val files = modelsDir(this).listFiles()?.filter { it.name.endsWith(".litertlm") }?.map { it.name } ?: emptyList()
            val b = Bundle().apply {
                putString("model", m?.name ?: "")
                putLong("bytes", m?.length() ?: 0L)
                putStringArray("installed", files.toTypedArray())
                putString("backend", if (File(modelsDir(this@BrainService), "want_gpu").exists()) "GPU" else "CPU")
                // This is true only when the engine holds the currently chosen file.
                putBoolean("loaded", engine != null && loaded == m?.path)
            }
            runCatching { msg.replyTo?.send(Message.obtain(null, INFO_RESULT).apply { data = b }) }
            return
        }
        if (msg.what != GENERATE) return

        // The idle timer is paused while generating and restarted after the reply is sent.
        work.removeCallbacks(idleExit)
        val d = msg.data
        val replyTo = msg.replyTo
        // A missing id reads as 0.
        val out = Bundle().apply { putInt("id", d.getInt("id")) }
        val id = d.getInt("id")
        cancelled = false
        curId = id
        busy = true
        try {
            out.putString("text", generate(
                d.getString("system") ?: "",
                d.getString("prompt") ?: "",
                d.getString("fullPrompt"),
                d.getBoolean("keep", false),
                d.getByteArray("image"),
                d.getFloat("temp", 0.2f),
                { tell(replyTo, id, PARTIAL, "text", it) },
                { tell(replyTo, id, STATUS, "status", it) }
            ))
            out.putString("backend", backendName)
            out.putString("model", loaded.substringAfterLast('/'))
        } catch (t: Throwable) {
            // Error text is capped at 300 characters before it is sent back.
            out.putString("error", (t.message ?: t.javaClass.simpleName).take(300))
            // Drop the conversation, but drop the engine only when the error probably came from it.
            val native = t is OutOfMemoryError || t is ModelTimeout ||
                (t !is IllegalStateException && t !is IllegalArgumentException &&
                 (t.javaClass.name.contains("Jni") || t.javaClass.name.contains("litertlm")))
            dropConv()
            if (native) { runCatching { engine?.close() }; engine = null; loaded = "" }
        } finally { busy = false; curId = 0; curConv = null; curLatch = null }
        runCatching { replyTo?.send(Message.obtain(null, RESULT).apply { data = out }) }
        work.postDelayed(idleExit, IDLE_MS)
    }

    private fun tell(replyTo: Messenger?, id: Int, what: Int, key: String, value: String) {
        runCatching { replyTo?.send(Message.obtain(null, what).apply { data = Bundle().apply { putInt("id", id); putString(key, value) } }) }
    }

    private fun ensure(m: File): Engine {
        engine?.let { if (loaded == m.path) return it }
        dropConv()
        runCatching { engine?.close() }
        engine = null
        // A marker file shows whether the process died while loading this model.
        val mark = File(filesDir, "loading.txt")
        val gpu = File(modelsDir(this), "want_gpu").exists()
        mark.writeText("${m.name} ${if (gpu) "gpu" else "cpu"}")
        val known = getSharedPreferences("brain", MODE_PRIVATE).getLong("textonly_len_${m.name}", -1L)
        // Vision is dropped only when the stored text-only length equals this file's size, so a
        // replaced file of a different size gets vision tried again.
        val withVision = known != m.length()
        var built = buildEngine(m, gpu, withVision)
        try {
            try {
                built.initialize()
            } catch (t: Throwable) {
                runCatching { built.close() }
                // Out-of-memory is rethrown without a second load attempt.
                if (t is OutOfMemoryError) throw t
                // Retry once on the same backend without the vision part.
                built = buildEngine(m, gpu, false)
                try { built.initialize() } catch (t2: Throwable) { runCatching { built.close() }; throw t2 }
            }
        } finally {
            // The marker is deleted on success and on a thrown error, so it survives only if the
            // process dies during initialize().
            mark.delete()
        }
        engine = built; loaded = m.path; backendName = if (gpu) "GPU" else "CPU"
        return built
    }

    // The vision backend is left out once a package is known to be text-only.
    private fun buildEngine(m: File, gpu: Boolean, withVision: Boolean) = Engine(
        EngineConfig(
            m.path,
            if (gpu) Backend.GPU() else Backend.CPU(),
            if (withVision) (if (gpu) Backend.GPU() else Backend.CPU()) else null,
            null, 12288, null, cacheDir.path
        )
    )

    // A package without a vision part can fail when the conversation is created. Remember that
    // for this exact package and retry with a text-only engine.
    private fun newConversation(model: File, config: ConversationConfig): Conversation = try {
        ensure(model).createConversation(config)
    } catch (t: Throwable) {
        // Only failures whose message mentions VISION trigger the text-only retry; anything else
        // is rethrown unchanged.
        if (t is OutOfMemoryError || !(t.message ?: "").contains("VISION", ignoreCase = true)) throw t
        getSharedPreferences("brain", MODE_PRIVATE).edit()
            .putLong("textonly_len_${model.name}", model.length()).apply()
        dropConv(); runCatching { engine?.close() }; engine = null
        // The length was just saved, so ensure() now builds the engine without vision.
        ensure(model).createConversation(config)
    }

    private fun generate(
        system: String, prompt: String, full: String?, keep: Boolean, image: ByteArray?, temp: Float,
        onText: (String) -> Unit, onStatus: (String) -> Unit
    ): String {
        val model = chosen(this) ?: throw IllegalStateException(
            "No model is installed in Keel Brain yet. Open Keel Brain and download one."
        )
        if (engine == null || loaded != model.path) {
            onStatus("Loading the model into memory (the first time can take 30 s)")
        }
        ensure(model)
        // This is a rough guess of four characters per token. For example, 2000 system plus 6000
        // prompt characters shows "about 2000 tokens".
        val estimate = (system.length + (full ?: prompt).length) / 4
        // Reuse needs the same system text and temperature (both folded into convKey), no image,
        // fewer than 8 turns so far, and room under 38000 characters with a 600-character margin.
        // For example, 37000 used plus a 500-character prompt gives 38100, so a fresh conversation
        // is started.
        val usable = keep && image == null && conv != null && convKey == system.hashCode() * 31 + temp.hashCode() &&
            convUses < 8 && convChars + prompt.length + 600 <= 38000
        if (!usable) dropConv()
        onStatus(
            if (usable) "Reading your message"
            else "Reading about $estimate tokens of instructions (once per chat)"
        )
        val config = ConversationConfig(
            systemInstruction = Contents.of(system),
            samplerConfig = SamplerConfig(topK = 20, topP = 0.9, temperature = temp.toDouble()),
        )

        if (image != null && getSharedPreferences("brain", MODE_PRIVATE).getLong("textonly_len_${model.name}", -1L) == model.length()) {
            throw IllegalStateException(
                "This model has no picture part. Pick the stock Gemma 4 model in Keel Brain to look at pictures."
            )
        }

        // One fixed cache file is safe to reuse because turns run one at a time on the work
        // thread.
        val img = image?.let { File(cacheDir, "in.jpg").apply { writeBytes(it) } }
        var current: Conversation? = null
        var ok = false
        try {
            val used = if (usable) conv!! else newConversation(model, config)
            // Only text turns that ask to be kept are stored. convChars starts at the system
            // length because that text already sits in the conversation.
            if (!usable && keep && image == null) { conv = used; convKey = system.hashCode() * 31 + temp.hashCode(); convUses = 0; convChars = system.length }
            current = used
            convUses++
            val shown = if (usable || full == null) prompt else full   // a reused conversation already has the full prompt
            val parts = ArrayList<Content>().apply {
                img?.let { add(Content.ImageFile(it.path)) }   // image before text
                add(Content.Text(shown))
            }
            val latch = CountDownLatch(1)
            val sb = StringBuilder()
            var last = 0L
            var err: Throwable? = null
            var first = true
            // Publish the turn for cancelCurrent() on the main thread, then honour a cancel that
            // may already have arrived.
            curConv = used
            curLatch = latch
            // A cancel that arrived before curConv was published could not stop anything, so it is
            // honoured here before sending.
            if (cancelled) throw IllegalStateException("Cancelled")
            used.sendMessageAsync(Contents.of(parts), object : MessageCallback {
                override fun onMessage(m: com.google.ai.edge.litertlm.Message) {
                    if (first) { first = false; onStatus("Writing the answer") }
                    sb.append(m.toString())
                    val now = System.currentTimeMillis()
                    // Partial text is sent at most once every 200 ms.
                    if (now - last > 200) { last = now; onText(sb.toString()) }
                }
                override fun onDone() { latch.countDown() }
                override fun onError(t: Throwable) { err = t; latch.countDown() }
            })
            val done = latch.await(ANSWER_TIMEOUT_S, TimeUnit.SECONDS)
            // A cancel wins over whatever the callback reported.
            if (cancelled) throw IllegalStateException("Cancelled")
            if (!done) {
                // Stop the stuck turn; ModelTimeout also makes process() drop the engine.
                runCatching { used.cancelProcess() }
                throw ModelTimeout()
            }
            err?.let { throw it }
            // Characters are counted only for the kept conversation, which feeds the 38000 limit
            // above.
            if (used === conv) convChars += shown.length + sb.length
            ok = true
            // Partial updates are throttled, so the full text is sent once more.
            onText(sb.toString())
            return sb.toString()
        } finally {
            img?.delete()
            // A kept conversation is dropped when the turn failed; any other one is closed.
            current?.let { if (it === conv) { if (!ok) dropConv() } else runCatching { it.close() } }
        }
    }

    private fun dropConv() { runCatching { conv?.close() }; conv = null; convUses = 0; convChars = 0 }

    private class ModelTimeout : RuntimeException(
        "The model did not answer within ${ANSWER_TIMEOUT_S} seconds, so it was restarted. Try again."
    )
}

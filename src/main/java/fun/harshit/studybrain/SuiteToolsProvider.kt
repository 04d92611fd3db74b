/*
 * Exposes the brain's tools to other apps through ContentProvider.call and answers every request
 * with a Bundle. The call method picks its branch from the method name. Only "run" builds an Env
 * around the application context and hands it to BrainTools.run, which reaches the app through
 * that BrainEnv. Env reads and writes the models directory, the "brain" preferences and a GPU
 * marker file. Its ask method binds BrainService, sends one GENERATE message and blocks on a latch
 * until a RESULT reply, a disconnect or the timeout, while download state is shared through
 * MainActivity's static flags.
 */
package `fun`.harshit.studybrain

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Lets other apps call the brain's tools through ContentProvider.call.
 *
 * The interface is three methods in a Bundle:
 *   list     -> Bundle.get("tools") : String[] of tool names
 *   describe -> Bundle.get("json")  : String  the tool list
 *   run      -> arg = tool name, extras.args = arguments, Bundle "text"
 */
class SuiteToolsProvider : ContentProvider() {

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val out = Bundle()
        when (method) {
            "list" -> out.putStringArray("tools", BrainTools.NAMES.toTypedArray())
            "describe" -> out.putString("json", BrainTools.describe())
            "run" -> {
                // Context is null until the provider is attached, so "run" answers "Not ready."
                // instead of running a tool. A missing tool name becomes the empty string, and a
                // missing args string stays null.
                val env = context?.let { Env(it.applicationContext) }
                out.putString(
                    "text",
                    if (env == null) "Not ready."
                    else BrainTools.run(env, arg.orEmpty(), extras?.getString("args")),
                )
            }
            else -> out.putString("text", "Unknown method $method. Use list, describe or run.")
        }
        // Every branch puts exactly one key, even for an unknown method, so callers always get a
        // Bundle back.
        return out
    }

    // Not a data provider: the protocol is call().
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, so: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    /**
     * The app-side operations the tools act on: the model files, the GPU
     * toggle, the preferences, and a pass through the model.
     */
    private class Env(val ctx: Context) : BrainEnv {

        private val prefs get() = ctx.getSharedPreferences("brain", Context.MODE_PRIVATE)
        private val dir get() = BrainService.modelsDir(ctx)

        /**
         * Only finished .litertlm files count as installed, and sorting by name keeps the order
         * stable between calls. A missing or unreadable directory gives an empty list.
         */
        private fun files() = dir.listFiles().orEmpty()
            .filter { it.name.endsWith(".litertlm") }
            .sortedBy { it.name }

        override fun models(): List<ModelFile> {
            val chosen = BrainService.chosen(ctx)?.name
            // Each installed model also reports the size of a .part file beside it, or 0 if there
            // is none. The chosen flag compares file names only.
            val installed = files().map {
                ModelFile(it.name, it.length(), it.name == chosen,
                    File(dir, "${it.name}.part").takeIf { p -> p.exists() }?.length() ?: 0L)
            }
            // Partial downloads whose finished file is not there yet.
            val partials = dir.listFiles().orEmpty()
                .filter { it.name.endsWith(".litertlm.part") &&
                    !File(dir, it.name.removeSuffix(".part")).exists() }
                .map { ModelFile(it.name.removeSuffix(".part"), 0L, false, it.length()) }
            // Partial entries get size 0 and are never marked chosen. For example, a.litertlm.part
            // of 40 bytes with no a.litertlm yields ModelFile("a.litertlm", 0, false, 40).
            return installed + partials
        }

        override fun use(name: String): Boolean {
            // Only a finished file can be selected. The choice is stored under "model" and written
            // asynchronously by apply.
            if (files().none { it.name == name }) return false
            prefs.edit().putString("model", name).apply()
            return true
        }

        override fun delete(name: String): String? {
            // Null means the delete succeeded, and any string is the message to return to the
            // caller.
            if (downloading()) return "Wait for the running download to stop first."
            if (files().none { it.name == name }) return "No installed model called $name."
            File(dir, name).delete()
            File(dir, "$name.part").delete()
            // The model's "size_" preference is dropped along with its file and its partial file.
            prefs.edit().remove("size_$name").apply()
            return null
        }

        override fun downloading() = MainActivity.downloading.get()
        /**
         * Pausing only raises MainActivity's cancel flag, and the download loop has to notice that
         * flag to stop.
         */
        override fun pauseDownload() { MainActivity.cancel = true }

        /**
         * The GPU choice is stored as a marker file in the models directory, and the file being
         * present means on.
         */
        override fun gpu() = File(dir, "want_gpu").exists()

        override fun setGpu(on: Boolean) {
            val marker = File(dir, "want_gpu")
            if (on) marker.writeText("1") else marker.delete()
        }

        /**
         * A blank stored address counts as unset, so the built-in address is used instead.
         */
        override fun address(): String =
            prefs.getString("custom_url", null)?.takeIf { it.isNotBlank() }
                ?: "https://apps.example/brain/chikku-gemma-e2b.litertlm"

        override fun setAddress(url: String): String? {
            if (!url.startsWith("https://")) return "The address must start with https://"
            if (downloading()) return "Wait for the running download to stop first."
            // Changing the address deletes the default model's partial file, so a resume cannot
            // mix bytes from two sources. Setting the same address keeps that file.
            if (url != address()) File(dir, "chikku-gemma-e2b.litertlm.part").delete()
            prefs.edit().putString("custom_url", url).apply()
            return null
        }

        /**
         * Any failure while reading the marker becomes null rather than an exception.
         */
        override fun loadMarker(): String? = runCatching {
            File(ctx.filesDir, "loading.txt").takeIf { it.exists() }?.readText()
        }.getOrNull()

        /**
         * NEW_TASK is required because a provider's context is not an activity. Any failure to
         * start returns false.
         */
        override fun open() = runCatching {
            ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)

        /**
         * Sends one prompt to BrainService and waits up to 150 seconds for
         * its reply.
         */
        override fun ask(system: String, prompt: String, temperature: Float): String {
            // The latch is counted down by whichever comes first: the reply, a send failure or a
            // disconnect. Replies are handled on the main looper while the caller blocks on the
            // latch, so ask must not be called on the main thread.
            val latch = CountDownLatch(1)
            var answer: String? = null
            val main = Handler(Looper.getMainLooper())

            val reply = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(m: Message) {
                    // Only the answer message (RESULT) is handled.
                    if (m.what != BrainService.RESULT) return
                    val error = m.data.getString("error")
                    answer = when {
                        // An "error" string takes priority over any text, and blank text becomes a
                        // fixed message, so answer is never null after a RESULT.
                        error != null -> "The model failed: $error"
                        else -> m.data.getString("text").orEmpty().trim()
                            .ifEmpty { "The model gave an empty answer." }
                    }
                    latch.countDown()
                }
            }
            val replyTo = Messenger(reply)

            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    val work = Bundle().apply {
                        // The id is always 1, because each ask uses its own binding and its own
                        // reply Messenger.
                        putInt("id", 1)
                        // A blank system prompt is replaced with a default one.
                        putString("system", system.ifBlank { "You are a concise assistant." })
                        putString("prompt", prompt)
                        putFloat("temp", temperature)
                    }
                    try {
                        val msg = Message.obtain(null, BrainService.GENERATE)
                        msg.data = work
                        msg.replyTo = replyTo
                        Messenger(service).send(msg)
                    } catch (t: Throwable) {
                        // A failed send releases the waiting caller immediately with the error
                        // instead of leaving it to wait out the timeout.
                        answer = "Could not reach the model: ${t.message}"
                        latch.countDown()
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    // A killed process that had not answered can never answer us.
                    if (answer == null) {
                        answer = "The model process stopped. Try again."
                        latch.countDown()
                    }
                }
            }

            val bound = ctx.bindService(Intent(ctx, BrainService::class.java), conn, Context.BIND_AUTO_CREATE)
            // When binding fails, the caller gets a message right away instead of waiting.
            if (!bound) return "Could not start the model process."
            try {
                // If 150 seconds pass without a countdown, the timeout message is returned, and
                // the finally block still unbinds.
                if (!latch.await(150, TimeUnit.SECONDS)) return "The model did not answer in time."
                return answer ?: "No answer."
            } finally {
                // Unbind on the main thread, ignoring failures.
                main.post { runCatching { ctx.unbindService(conn) } }
            }
        }
    }
}

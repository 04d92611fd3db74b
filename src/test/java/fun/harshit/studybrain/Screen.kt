/*
 * Helpers shared by the Robolectric tests. They walk an activity's view tree to read its texts and
 * click labelled views, run the main looper until a condition holds, and create BrainService so
 * that bindService calls reach its binder.
 */
package `fun`.harshit.studybrain

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Every view on the screen, in order. */
fun Activity.allViews(): List<View> {
    val out = ArrayList<View>()
    // Depth-first, each parent before its children, so the texts come out in layout order.
    fun walk(v: View) {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

inline fun <reified T : View> Activity.views() = allViews().filterIsInstance<T>()

/** The text of every TextView, buttons too. */
fun Activity.texts() = views<TextView>().map { it.text.toString() }

/** Clicks the last view labelled [label]; the fine-tuned model's row is the last one. */
fun Activity.click(label: String) {
    // A missing label fails the test and prints every text on screen, to show what was there
    // instead.
    views<TextView>().lastOrNull { it.text.toString() == label }?.performClick() ?: fail("no $label in ${texts()}")
}

/** Runs the main looper until [done] holds, as the phone's main thread would. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // Runs the queued main-looper work, then checks; the 10 ms sleep lets background threads
        // such as the engine's word stream post more. The wait gives up after 30 s.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Creates BrainService and does the Android system's part of binding: a bind to it reaches its binder. */
fun startBrainService(): ServiceController<BrainService> {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildService(BrainService::class.java).create()
    // The binder is taken once here and handed to every later bind to this component, whatever the
    // bind intent holds.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, BrainService::class.java), controller.get().onBind(null))
    return controller
}

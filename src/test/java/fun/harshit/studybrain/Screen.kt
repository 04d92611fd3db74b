package `fun`.harshit.studybrain

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every TextView (buttons too) on the screen, in order. */
fun Activity.textViews(): List<TextView> {
    val out = ArrayList<TextView>()
    fun walk(v: View) {
        if (v is TextView) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}

fun Activity.texts() = textViews().map { it.text.toString() }

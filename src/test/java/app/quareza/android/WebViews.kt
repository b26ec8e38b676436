package app.quareza.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/** The WebView that MainActivity put in its window, if any. */
fun View.find(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find() }
    else -> null
}

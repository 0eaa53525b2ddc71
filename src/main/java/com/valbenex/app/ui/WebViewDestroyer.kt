package com.valbenex.app.ui

import android.webkit.WebView

/** Destroys the given WebView. */
internal object WebViewDestroyer : (WebView) -> Unit {
    override fun invoke(view: WebView) {
        // Called once the view leaves the screen; a destroyed WebView must not be used again.
        view.destroy()
    }
}

package com.wellenex.app

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The main screen's connection marker: activated (its own colour) from a fresh connect on. */
class ConnectionView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun showConnected() {
        isActivated = true
    }
}

package events

import android.content.Context
import app.prefs.AppPrefs

/** What a fresh connect changes in the stored state. */
object ConnectionEvents {

    /**
     * A successful connect records that one has ever happened and sets the fail count back to
     * zero.
     */
    fun onConnected(ctx: Context) {
        AppPrefs.markEverConnected(ctx)
        AppPrefs.setConnectFails(ctx, 0)
    }
}

/*
 * Formats dates with a Russian locale and writes a fetched subscription status into AppPrefs; save
 * only writes and reads nothing back.
 */
package util

import android.content.Context
import app.prefs.AppPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Status texts and the last-known status kept in AppPrefs. */
object Subscriptions {

    fun formatDate(date: Date): String = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(date)

    fun formatDay(date: Date): String = SimpleDateFormat("d MMMM", Locale("ru")).format(date)

    fun save(ctx: Context, state: String?, expiresAt: Long, priceMonth: Int, currency: String, registered: Int) {
        // A null state leaves the stored state as it was, while expiry, price with currency, and
        // bonus are always overwritten.
        state?.let { AppPrefs.setLastState(ctx, it) }
        AppPrefs.setLastExpiry(ctx, expiresAt)
        AppPrefs.setPriceMonthAndCurrency(ctx, priceMonth, currency)
        AppPrefs.setLastBonus(ctx, registered)
    }
}

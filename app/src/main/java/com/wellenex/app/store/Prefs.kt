/*
 * Keeps the install's identity, a config string and the last-known subscription readouts in one
 * private SharedPreferences file, with every accessor going through p and a fixed key. All writes
 * use apply, so they are queued to disk asynchronously, while later reads in the process already
 * see the new value. setStatus and setPriceFromMeta both write price_month and currency, so the
 * later call wins. The lastKnown values are stored under their own keys, separate from the status
 * readouts.
 */
package com.wellenex.app.store

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Durable client identity + last-known readouts, kept in shared preferences. */
object Prefs {
    private const val NAME = "sokol"
    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun subToken(ctx: Context): String? = p(ctx).getString("sub_token", null)
    fun setSubToken(ctx: Context, v: String) {
        p(ctx).edit().putString("sub_token", v).apply()
    }

    fun id(ctx: Context): Long = p(ctx).getLong("id", 0L)
    fun setId(ctx: Context, v: Long) {
        p(ctx).edit().putLong("id", v).apply()
    }

    /** Stable per-install id; generated and stored on first use. */
    fun deviceId(ctx: Context): String {
        val sp = p(ctx)
        // A missing id makes the first call create a random UUID, store it and return it, and
        // every later call returns that stored value.
        return sp.getString("device_id", null) ?: run {
            val v = UUID.randomUUID().toString()
            sp.edit().putString("device_id", v).apply()
            v
        }
    }

    fun config(ctx: Context): String? = p(ctx).getString("config", null)
    fun setConfig(ctx: Context, v: String) {
        p(ctx).edit().putString("config", v).apply()
    }

    // ---- last-known status readouts ----
    fun state(ctx: Context) = p(ctx).getString("state", null)
    fun expiresAt(ctx: Context) = p(ctx).getLong("expires_at", 0L)
    /**
     * A default of -1 lets callers tell that no days count was ever stored apart from a stored 0.
     */
    fun daysLeft(ctx: Context) = p(ctx).getInt("days_left", -1)
    /** Last-known monthly plan price (0 = unknown). */
    fun priceMonth(ctx: Context) = p(ctx).getInt("price_month", 0)
    /** Currency of [priceMonth]; "RUB" until learned otherwise. */
    fun currency(ctx: Context) = p(ctx).getString("currency", "RUB") ?: "RUB"
    fun telegramLinked(ctx: Context) = p(ctx).getBoolean("tg_linked", false)

    fun setStatus(ctx: Context, state: String?, expiresAt: Long,
                  daysLeft: Int?, price: Int?, currency: String?, tgLinked: Boolean) {
        p(ctx).edit().apply {
            state?.let { putString("state", it) }
            // Null arguments and a non-positive expiresAt leave the earlier stored values in
            // place, so setStatus(ctx, null, 0, null, null, null, true) changes only tg_linked.
            if (expiresAt > 0) putLong("expires_at", expiresAt)
            daysLeft?.let { putInt("days_left", it) }
            // A null or zero price keeps the old price, but a non-null currency is still written
            // next to it.
            if (price != null && price > 0) putInt("price_month", price)
            currency?.let { putString("currency", it) }
            putBoolean("tg_linked", tgLinked)
            apply()
        }
    }

    /** Remember the plan price + currency; ignored unless the price is positive. */
    fun setPriceFromMeta(ctx: Context, price: Int?, currency: String?) {
        // Unlike setStatus, a null currency here is stored as "RUB" instead of keeping the earlier
        // currency.
        if (price != null && price > 0)
            p(ctx).edit().putInt("price_month", price)
                .putString("currency", currency ?: "RUB").apply()
    }

    // ---- last-known status for transition detection ----
    fun lastKnownState(ctx: Context) = p(ctx).getString("last_state", null)
    fun setLastKnownState(ctx: Context, v: String) =
        p(ctx).edit().putString("last_state", v).apply()
    fun lastKnownExpiry(ctx: Context) = p(ctx).getLong("last_expiry", 0L)
    fun setLastKnownExpiry(ctx: Context, v: Long) =
        p(ctx).edit().putLong("last_expiry", v).apply()

    // ---- notification-permission primer: count of declines ----
    fun notifPrimerDeclines(ctx: Context) = p(ctx).getInt("notif_declines", 0)
    /**
     * Reads the current count and writes it back plus one, so a count of 2 becomes 3.
     */
    fun bumpNotifPrimerDeclines(ctx: Context) =
        p(ctx).edit().putInt("notif_declines", notifPrimerDeclines(ctx) + 1).apply()

    // ---- bonus years at last sync ----
    fun lastKnownBonusYears(ctx: Context) = p(ctx).getInt("last_bonus", 0)
    fun setLastKnownBonusYears(ctx: Context, v: Int) =
        p(ctx).edit().putInt("last_bonus", v).apply()

    // ---- referral attribution: whether the prompt has been shown ----
    fun refAttributionAsked(ctx: Context) = p(ctx).getBoolean("ref_asked", false)
    /**
     * This only ever writes true, and nothing in this object sets the flag back to false.
     */
    fun setRefAttributionAsked(ctx: Context) =
        p(ctx).edit().putBoolean("ref_asked", true).apply()
}

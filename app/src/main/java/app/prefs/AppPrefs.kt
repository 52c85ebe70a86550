/*
 * Keeps the app's settings and cached server data in one SharedPreferences instance, with a typed
 * getter and setter for each key. Every accessor goes through getPrefs, which on first use opens
 * an encrypted file with a Keystore master key, recreates that file if it can't be opened, and
 * falls back to a plain file if encryption can't be set up at all. It then copies values from the
 * old file once and caches the instance for the process. Getters return a fixed default when a key
 * is absent. Setters write through apply, so a change is visible in memory at once and reaches
 * disk in the background.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Stateful-storage приложения: subscription cache, флаги,
 * last_state/app_state, first-open. Хранится в EncryptedSharedPreferences
 * (AES256-SIV для ключей, AES256-GCM для значений); данные из старого
 * незашифрованного файла переносятся один раз.
 */
object AppPrefs {

    /**
     * Three file names: the encrypted store, the plain fallback used only when encryption can't be
     * set up, and the old file whose contents are copied in once.
     */
    private const val PREFS = "sokol_enc"
    private const val PLAIN_PREFS = "sokol_plain"
    private const val LEGACY_PREFS = "sokol"
    /**
     * Marker key written into whichever file getPrefs picked; it shares the key space with the
     * app's own keys.
     */
    private const val LEGACY_MIGRATED_KEY = "_migrated"

    @Volatile private var cachedPrefs: SharedPreferences? = null

    // Однократный перенос значений из старого файла, затем старый файл очищается.
    private fun migrateFromLegacy(context: Context, encPrefs: SharedPreferences) {
        // The marker lives in the destination file, so a newly created or recreated file runs the
        // copy again; once the old file has been cleared, that copy finds nothing.
        if (encPrefs.getBoolean(LEGACY_MIGRATED_KEY, false)) return
        val legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        val editor = encPrefs.edit()
        // Only String, Int, Long, Boolean and Float values are copied; any other type, such as a
        // string set, is skipped.
        for ((k, v) in legacy.all) {
            when (v) {
                is String -> editor.putString(k, v)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Float -> editor.putFloat(k, v)
            }
        }
        // The marker goes into the same editor as the copied values, so they are written together.
        editor.putBoolean(LEGACY_MIGRATED_KEY, true).apply()
        // Errors from clearing the old file are ignored, because the marker already stops a second
        // copy into this file.
        try { legacy.edit().clear().apply() } catch (t: Throwable) {}
    }

    /**
     * The fast path returns the cached instance; the rest runs only while nothing has been cached
     * yet.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        cachedPrefs?.let { return it }
        // The application context is used because the result is kept by a singleton for the whole
        // process, which outlives any Activity passed in.
        val ctx = context.applicationContext
        val prefs = try {
            // The master key is created or loaded in the Android Keystore; a failure here skips
            // straight to the plain-file fallback below.
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Wrapped in a lambda so the identical create call can be made a second time after the
            // file is deleted.
            val open = {
                EncryptedSharedPreferences.create(
                    ctx,
                    PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
            // A file whose key is gone (a key reset, a restore to another device) can never be
            // read again: it is deleted and created anew, so values stay encrypted.
            try { open() } catch (t: Throwable) { ctx.deleteSharedPreferences(PREFS); open() }
        } catch (t: Throwable) {
            // Keystore/crypto недоступны — используем обычный файл под своим именем, чтобы не
            // смешивать открытые записи с зашифрованными.
            ctx.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)
        }
        // Migration also runs for the plain fallback file, so old values reach whichever store is
        // in use.
        migrateFromLegacy(ctx, prefs)
        cachedPrefs = prefs
        return prefs
    }

    // Стабильный id из ANDROID_ID; null, если он недоступен, пуст, известный
    // дефолтный или состоит из одних нулей.
    private fun deriveDeviceId(context: Context): String? = try {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val wellKnownAndroidIds = setOf(
            "9774d56d682e549c",
        )
        // any { ch != '0' } is false for a string such as 0000000000000000, so an all-zero id is
        // rejected. An accepted id is prefixed and turned into a name-based UUID, so the same
        // ANDROID_ID always maps to the same device id and the raw value is never stored.
        androidId
            ?.takeIf { it.isNotBlank() && it !in wellKnownAndroidIds && it.any { ch -> ch != '0' } }
            ?.let { UUID.nameUUIDFromBytes("sokol:$it".toByteArray(Charsets.UTF_8)).toString() }
    } catch (t: Throwable) {
        // Any exception, for example from the content resolver, gives null, and getDeviceId then
        // falls back to a random UUID.
        null
    }

    fun getState(ctx: Context): String? = getPrefs(ctx).getString("state", null)

    /**
     * -1 is returned when no value was ever stored, which keeps that case apart from a stored 0.
     */
    fun getDaysLeft(ctx: Context): Int = getPrefs(ctx).getInt("days_left", -1)

    fun getPriceMonth(ctx: Context): Int = getPrefs(ctx).getInt("price_month", 0)

    /**
     * An absent key yields RUB; the elvis only satisfies the nullable return type of getString.
     */
    fun getCurrency(ctx: Context): String = getPrefs(ctx).getString("currency", "RUB") ?: "RUB"

    fun getExpiresAt(ctx: Context): Long = getPrefs(ctx).getLong("expires_at", 0L)

    /**
     * Partial update: a null argument, an expiresAt of 0 or less, or a priceMonth of 0 or less
     * leaves the stored value untouched, while tgLinked is always written. For example,
     * state=null, expiresAt=0 and daysLeft=5 change only days_left and tg_linked.
     */
    fun updateSubscription(
        ctx: Context,
        state: String?,
        expiresAt: Long,
        daysLeft: Int?,
        priceMonth: Int?,
        currency: String?,
        tgLinked: Boolean,
    ) {
        val editor = getPrefs(ctx).edit()
        state?.let { editor.putString("state", it) }
        if (expiresAt > 0) editor.putLong("expires_at", expiresAt)
        daysLeft?.let { editor.putInt("days_left", it) }
        if (priceMonth != null && priceMonth > 0) editor.putInt("price_month", priceMonth)
        currency?.let { editor.putString("currency", it) }
        editor.putBoolean("tg_linked", tgLinked)
        // All changed keys go through one editor, so the in-memory values switch together rather
        // than one key at a time.
        editor.apply()
    }

    fun setPriceMonthAndCurrency(ctx: Context, priceMonth: Int?, currency: String?) {
        // Without a positive price nothing is written, currency included. A null currency with a
        // valid price is stored as RUB, so (300, null) stores 300 and RUB.
        if (priceMonth == null || priceMonth <= 0) return
        getPrefs(ctx).edit()
            .putInt("price_month", priceMonth)
            .putString("currency", currency ?: "RUB")
            .apply()
    }

    /**
     * True for every role other than member, including no stored role, since null != "member" is
     * true.
     */
    fun isNonMember(ctx: Context): Boolean = getSubRole(ctx) != "member"

    fun getPullIntervalSec(ctx: Context): Int = getPrefs(ctx).getInt("pull_interval_sec", 0)

    fun setPullIntervalSec(ctx: Context, value: Int) {
        getPrefs(ctx).edit().putInt("pull_interval_sec", value).apply()
    }

    /**
     * first_open_sent is only ever set to true here; no method in this object clears it.
     */
    fun isFirstOpenSent(ctx: Context): Boolean = getPrefs(ctx).getBoolean("first_open_sent", false)

    fun markFirstOpenSent(ctx: Context) {
        getPrefs(ctx).edit().putBoolean("first_open_sent", true).apply()
    }

    /** A start that finds a first-open time but no sent first_open. */
    fun markReopen(ctx: Context) {
        getPrefs(ctx).edit().putBoolean("reopen", true).apply()
    }

    /**
     * 0 means no first-open time has been stored yet.
     */
    fun getFirstOpenAt(ctx: Context): Long = getPrefs(ctx).getLong("first_open_at", 0L)

    fun setFirstOpenAt(ctx: Context, value: Long) {
        getPrefs(ctx).edit().putLong("first_open_at", value).apply()
    }

    fun getConnectFails(ctx: Context): Int = getPrefs(ctx).getInt("connect_fails", 0)

    fun setConnectFails(ctx: Context, value: Int) {
        getPrefs(ctx).edit().putInt("connect_fails", value).apply()
    }

    fun getLastBonus(ctx: Context): Int = getPrefs(ctx).getInt("last_bonus", 0)

    fun setLastBonus(ctx: Context, value: Int) {
        getPrefs(ctx).edit().putInt("last_bonus", value).apply()
    }

    fun getLastExpiry(ctx: Context): Long = getPrefs(ctx).getLong("last_expiry", 0L)

    fun setLastExpiry(ctx: Context, value: Long) {
        getPrefs(ctx).edit().putLong("last_expiry", value).apply()
    }

    fun getLastTrialNoticeExpiry(ctx: Context): Long = getPrefs(ctx).getLong("last_trial_notice_expiry", 0L)

    fun setLastTrialNoticeExpiry(ctx: Context, value: Long) {
        getPrefs(ctx).edit().putLong("last_trial_notice_expiry", value).apply()
    }

    fun getLastState(ctx: Context): String? = getPrefs(ctx).getString("last_state", null)

    fun setLastState(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("last_state", value).apply()
    }

    fun getLastActiveState(ctx: Context): String? = getPrefs(ctx).getString("last_active_state", null)

    fun setLastActiveState(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("last_active_state", value).apply()
    }

    fun getNotifDeclines(ctx: Context): Int = getPrefs(ctx).getInt("notif_declines", 0)

    fun recordNotifDeclined(ctx: Context) {
        // Reads and then writes: a stored 2 becomes 3, and the first decline stores 1 because the
        // default is 0.
        getPrefs(ctx).edit().putInt("notif_declines", getNotifDeclines(ctx) + 1).apply()
    }

    fun getOnboardStep(ctx: Context): String? = getPrefs(ctx).getString("onboard_step", null)

    fun setOnboardStep(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("onboard_step", value).apply()
    }

    fun getSubRole(ctx: Context): String? = getPrefs(ctx).getString("sub_role", null)

    fun setSubRole(ctx: Context, value: String?) {
        // A null value removes sub_role from the file, so getSubRole returns null again and
        // isNonMember becomes true.
        getPrefs(ctx).edit().putString("sub_role", value).apply()
    }

    fun getSubState(ctx: Context): String? = getPrefs(ctx).getString("sub_state", null)

    fun setSubState(ctx: Context, value: String?) {
        // As with setSubRole, null removes the key.
        getPrefs(ctx).edit().putString("sub_state", value).apply()
    }

    fun getPlayLead(ctx: Context): String? = getPrefs(ctx).getString("play_lead", null)

    fun setPlayLead(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("play_lead", value).apply()
    }

    fun getPlayClickTs(ctx: Context): Long = getPrefs(ctx).getLong("play_click_ts", 0L)

    fun getPlayInstallBeginTs(ctx: Context): Long = getPrefs(ctx).getLong("play_install_begin_ts", 0L)

    fun setPlayClickAndInstallTs(ctx: Context, clickTs: Long, installBeginTs: Long) {
        // Both timestamps go into one edit, so they are stored together.
        getPrefs(ctx).edit()
            .putLong("play_click_ts", clickTs)
            .putLong("play_install_begin_ts", installBeginTs)
            .apply()
    }

    fun getOtherDevicesUrl(ctx: Context): String? = getPrefs(ctx).getString("other_devices_url", null)

    fun setOtherDevicesUrl(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("other_devices_url", value).apply()
    }

    fun getSubToken(ctx: Context): String? = getPrefs(ctx).getString("sub_token", null)

    // A null value removes the token, as putString does with null.
    fun setSubToken(ctx: Context, value: String?) {
        getPrefs(ctx).edit().putString("sub_token", value).apply()
    }

    fun getConfig(ctx: Context): String? = getPrefs(ctx).getString("config", null)

    fun setConfig(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("config", value).apply()
    }

    /**
     * 0 when no epoch has been stored.
     */
    fun getConfigEpoch(ctx: Context): Int = getPrefs(ctx).getInt("config_epoch", 0)

    fun setConfigEpoch(ctx: Context, value: Int) {
        getPrefs(ctx).edit().putInt("config_epoch", value).apply()
    }

    fun getLastStopReason(ctx: Context): String? = getPrefs(ctx).getString("last_stop_reason", null)

    fun setLastStopReason(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("last_stop_reason", value).apply()
    }

    fun getAppState(ctx: Context): String? = getPrefs(ctx).getString("app_state", null)

    fun setAppState(ctx: Context, state: String) {
        getPrefs(ctx).edit().putString("app_state", state).apply()
    }

    fun isPendingCfgRefresh(ctx: Context): Boolean = getPrefs(ctx).getBoolean("pending_cfg_refresh", false)

    fun setPendingCfgRefresh(ctx: Context, value: Boolean) {
        getPrefs(ctx).edit().putBoolean("pending_cfg_refresh", value).apply()
    }

    fun getUpdateUrl(ctx: Context): String? = getPrefs(ctx).getString("update_url", null)

    fun setUpdateUrl(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("update_url", value).apply()
    }

    fun getStallWatchJson(ctx: Context): String? = getPrefs(ctx).getString("stall_watch_json", null)

    fun setStallWatchJson(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("stall_watch_json", value).apply()
    }

    fun setRecurringAvailable(ctx: Context, value: Boolean) {
        getPrefs(ctx).edit().putBoolean("recurring_available", value).apply()
    }

    fun getLastSessionUnhealthy(ctx: Context): String? = getPrefs(ctx).getString("last_session_unhealthy", null)

    // null удаляет значение.
    fun setLastSessionUnhealthy(ctx: Context, value: String?) {
        val editor = getPrefs(ctx).edit()
        if (value == null) editor.remove("last_session_unhealthy") else editor.putString("last_session_unhealthy", value)
        editor.apply()
    }

    /**
     * Defaults to true when the key is absent, unlike the other flags here, which default to
     * false.
     */
    fun isNeIpv4Only(ctx: Context): Boolean = getPrefs(ctx).getBoolean("ne_ipv4_only", true)

    fun getStackCatalogJson(ctx: Context): String? = getPrefs(ctx).getString("stack_catalog_json", null)

    fun setStackCatalogJson(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("stack_catalog_json", value).apply()
    }

    fun getDetectRef(ctx: Context): String? = getPrefs(ctx).getString("detect_ref", null)

    fun setDetectRef(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("detect_ref", value).apply()
    }

    fun getDetectConfigJson(ctx: Context): String? = getPrefs(ctx).getString("detect_config_json", null)

    fun setDetectConfigJson(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("detect_config_json", value).apply()
    }

    fun getDetectRefsJson(ctx: Context): String? = getPrefs(ctx).getString("detect_refs_json", null)

    fun setDetectRefsJson(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("detect_refs_json", value).apply()
    }

    fun getCpFallbacksJson(ctx: Context): String? = getPrefs(ctx).getString("cp_fallbacks_json", null)

    fun setCpFallbacksJson(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("cp_fallbacks_json", value).apply()
    }

    fun getCpLastGoodHost(ctx: Context): String? = getPrefs(ctx).getString("cp_last_good_host", null)

    fun setCpLastGoodHost(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("cp_last_good_host", value).apply()
    }

    // Сохранённый id; при первом вызове выводится из ANDROID_ID либо генерируется случайно.
    fun getDeviceId(ctx: Context): String {
        // A stored id is returned as is, so the id stays fixed once written, whatever ANDROID_ID
        // later returns.
        getPrefs(ctx).getString("device_id", null)?.let { return it }
        // Derived from ANDROID_ID when usable, otherwise random. A random id changes if the file
        // is lost, while a derived one comes back the same.
        val id = deriveDeviceId(ctx) ?: UUID.randomUUID().toString()
        // Persisted at once, so later calls take the fast path above.
        getPrefs(ctx).edit().putString("device_id", id).apply()
        return id
    }

    fun isEverConnected(ctx: Context): Boolean = getPrefs(ctx).getBoolean("ever_connected", false)

    fun markEverConnected(ctx: Context) {
        getPrefs(ctx).edit().putBoolean("ever_connected", true).apply()
    }

    fun getId(ctx: Context): Long = getPrefs(ctx).getLong("id", 0L)

    fun setId(ctx: Context, value: Long) {
        getPrefs(ctx).edit().putLong("id", value).apply()
    }

    /**
     * 0 when no version has been stored.
     */
    fun getDisclosureV(ctx: Context): Int = getPrefs(ctx).getInt("disclosure_v", 0)

    fun setDisclosureV(ctx: Context, value: Int) {
        getPrefs(ctx).edit().putInt("disclosure_v", value).apply()
    }

    fun getTier0BypassApps(ctx: Context): String? = getPrefs(ctx).getString("tier0_bypass_apps", null)

    fun setTier0BypassApps(ctx: Context, value: String) {
        getPrefs(ctx).edit().putString("tier0_bypass_apps", value).apply()
    }

    fun setDevCounters(ctx: Context, used: Int, limit: Int) {
        // used and limit are written in one edit.
        getPrefs(ctx).edit().putInt("dev_used", used).putInt("dev_limit", limit).apply()
    }
}

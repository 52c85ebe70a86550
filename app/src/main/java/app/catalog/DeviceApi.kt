package app.catalog

import android.content.Context
import app.prefs.AppPrefs
import org.json.JSONObject
import java.util.Date
import java.util.UUID

/**
 * Устройства подписки: список, удаление, отвязка, коды приглашения. Запросы идут через
 * [HostFallback]: сетевые сбои и 5xx — на следующий хост, прочие коды — ответ сервера.
 */
object DeviceApi {

    /**
     * addedAt is null when `added_at` is missing, blank or unparsable, because parseExpiryEpoch
     * then returns 0.
     */
    data class Device(val id: Long, val name: String, val current: Boolean, val blocked: Boolean, val addedAt: Date?)

    class SubscriptionInactiveException : Exception("subscription inactive")
    class DeviceLimitException(val limit: Int) : Exception("device limit $limit")
    class NotOwnerException : Exception("not owner")
    /**
     * expiresAt holds the server's raw string. It is not parsed here.
     */
    class WouldLosePaidException(val expiresAt: String, val appId: Long) : Exception("would lose paid $appId")
    class NotFoundException : Exception("not found")

    /** `GET /devices/{token}` → устройства и лимит. */
    fun listDevices(ctx: Context, token: String): Pair<List<Device>, Int> {
        val json = call(ctx, "GET", "/devices/$token", null)
        val arr = json.optJSONArray("devices")
        /**
         * A missing `devices` array gives an empty list, and elements that are not objects are
         * dropped. arr!! runs only when the length is above 0, so arr is not null there.
         */
        val devices = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }.map {
            // Seconds become milliseconds for Date: 1_700_000_000 becomes Date(1_700_000_000_000).
            val addedAt = SubscriptionApi.parseExpiryEpoch(it.optString("added_at")).takeIf { s -> s > 0 }?.let { s -> Date(s * 1000) }
            Device(it.optLong("id"), it.optString("name"), it.optBoolean("current"), it.optBoolean("blocked"), addedAt)
        }
        /**
         * A missing `limit` reads as 0.
         */
        return devices to json.optInt("limit")
    }

    /** `POST /devices/{token}/remove` — устройство блокируется, его доступ отключается. */
    fun removeDevice(ctx: Context, token: String, id: Long) {
        call(ctx, "POST", "/devices/$token/remove", JSONObject().put("id", id))
    }

    /** `POST /devices/{token}/detach` — участник отвязывает это устройство от чужой подписки. */
    fun detachDevice(ctx: Context, token: String) {
        call(ctx, "POST", "/devices/$token/detach", JSONObject())
    }

    /** `POST /devices/{token}/invite` → шестизначный код (только оплаченный владелец). */
    fun createInviteCode(ctx: Context, token: String): String =
        call(ctx, "POST", "/devices/$token/invite", JSONObject()).getString("code")

    /** `POST /devices/join {code}` → токен подписки, на которую перешло это устройство. */
    fun joinByCode(ctx: Context, code: String): String =
        call(ctx, "POST", "/devices/join", JSONObject().put("code", code)).getString("sub_token")

    /**
     * Запрос с фоллбэком по хостам; 2xx → тело, прочие коды → исключение по полю `error`
     * (404 без него → [NotFoundException]), остальное — IllegalArgumentException.
     */
    private fun call(ctx: Context, method: String, path: String, body: JSONObject?): JSONObject {
        val deviceId = AppPrefs.getDeviceId(ctx)
        // One key for every host, as in SubscriptionApi.postUntilTerminal.
        val key = UUID.randomUUID().toString()
        // Each host gets 6 s. The 15 s deadline is checked only before the next host starts, so a
        // walk can overrun it by one host's timeouts.
        val (code, text) = HostFallback.requestWithFallback(15_000L) { base ->
            val reply = try {
                SubscriptionApi.sendRequest("$base$path", method, body?.toString(), deviceId, mapOf("Idempotency-Key" to key), 6_000)
            } catch (e: Exception) {
                throw HostFallback.HostRequestException(e)
            }
            // Only 5xx moves to the next host. A 4xx reply is kept and mapped to an exception
            // below.
            if (reply.first in 500..599) throw HostFallback.HostRequestException(RuntimeException("devices HTTP ${reply.first}"))
            reply
        }
        // A body that is not JSON, the empty text of a missing error stream included, leaves json
        // null. Even a 2xx reply then ends in IllegalArgumentException.
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (code in 200..299 && json != null) return json
        // A known `error` value decides the exception before the status code does, so a 404
        // carrying `not_owner` becomes NotOwnerException.
        throw when (json?.optString("error")) {
            "subscription_inactive" -> SubscriptionInactiveException()
            "device_limit" -> DeviceLimitException(json.optInt("limit"))
            "not_owner" -> NotOwnerException()
            "would_lose_paid" -> WouldLosePaidException(json.optString("expires_at"), json.optLong("app_id"))
            else -> if (code == 404) NotFoundException() else IllegalArgumentException("devices HTTP $code")
        }
    }
}

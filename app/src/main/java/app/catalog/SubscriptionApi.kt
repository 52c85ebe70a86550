package app.catalog

import app.prefs.AppPrefs
import com.wellenex.app.SokolApplication
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Клиент API подписки Sokol. Токен передаётся в функции явно.
 */
object SubscriptionApi {

    private val CLIENT_BUILD = "104"

    // ── /sub ─────────────────────────────────────────────────────────────────────────────────
    data class Fetched(
        val config: String,
        val state: String?,
        val priceMonth: Int?,
        val currency: String?,
        val detectRefs: List<String>,
        val detectRaw: JSONObject?,
        /** Unix-секунды конца paid-периода из `_sokol_meta.expires_at_unix`; null если не пришло. */
        val expiresAtUnix: Long?,
        /** Сырой trial-notice из `_sokol_meta.trial_notice` (или null). */
        val trialNotice: JSONObject?,
        /**
         * Номер эпохи конфига из `_sokol_meta.config_epoch`; null если поле не пришло.
         */
        val configEpoch: Int?,
    )

    /**
     * `GET /sub/{token}` через фоллбэк по хостам. 401/402/403 бросаются как обычный RuntimeException;
     * прочие не-2xx, сетевые сбои и неудачная расшифровка — как [HostFallback.HostRequestException],
     * чтобы попробовать следующий хост. `toggle` добавляет `?toggle=1&format=sing-box`.
     * Ответ с `X-Sokol-Enc: 1` зашифрован и расшифровывается через [ConfigCipher].
     */
    fun fetchSubscription(
        token: String,
        deviceId: String?,
        shed: Boolean = false,
        lookup: Boolean = false,
        homeback: Boolean = false,
        toggle: Boolean = false,
        timeoutMs: Int = 8_000,
    ): Fetched = HostFallback.requestWithFallback { base ->
        val handshake = ConfigCipher.INSTANCE.generateHandshake()
        val suffix = if (toggle) "?toggle=1&format=sing-box" else ""
        /**
         * The handshake above is created inside the lambda, so every host attempt gets its own
         * ephemeral key and nonce. A failure while building the URL goes to the next host, like a
         * network error.
         */
        val conn = runCatching { URL("$base/sub/$token$suffix").openConnection() as HttpURLConnection }
            .getOrElse { throw HostFallback.HostRequestException(it) }
        conn.apply {
            requestMethod = "GET"; connectTimeout = timeoutMs; readTimeout = timeoutMs
            setRequestProperty("User-Agent", "WelleNex Android")
            setRequestProperty("X-Sokol-Caps", "selector,switch,groupn,goodput,cplearn,panic,cfgreset,stab2,proto=reality|httpupgrade|hysteria2|anytls|ss2022")
            setRequestProperty("X-Sokol-Build", CLIENT_BUILD)
            // Эфемерная публичная часть и nonce для шифрования ответа.
            setRequestProperty("X-Sokol-EphPub", handshake.ephPubB64)
            setRequestProperty("X-Sokol-Nonce", handshake.nonceB64)
            deviceId?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Device-Id", it) }
            if (shed) setRequestProperty("X-Sokol-Shed", "1")
            if (homeback) setRequestProperty("X-Sokol-Homeback", "1")
        }
        val code = runCatching { conn.responseCode }
            .getOrElse { conn.disconnect(); throw HostFallback.HostRequestException(it) }
        /**
         * These codes are thrown as a plain RuntimeException, not as HostRequestException, so the
         * fallback stops here and the next host is not tried.
         */
        if (code == 401 || code == 402 || code == 403) { conn.disconnect(); throw RuntimeException("sub HTTP $code") }
        if (code !in 200..299) {
            conn.disconnect()
            throw HostFallback.HostRequestException(RuntimeException("sub HTTP $code"))
        }
        // Тело читаем как байты: при `X-Sokol-Enc: 1` это шифротекст, иначе открытый JSON.
        val body = runCatching { conn.inputStream?.use { it.readBytes() } ?: ByteArray(0) }
            .getOrElse { conn.disconnect(); throw HostFallback.HostRequestException(it) }
        /**
         * The header is read before disconnect(), while the response headers are still held by the
         * connection.
         */
        val isEnc = conn.getHeaderField("X-Sokol-Enc") == "1"
        conn.disconnect()
        val sub = if (isEnc) {
            // A null from decrypt is treated like a host failure, so the next host is tried with a
            // new handshake.
            ConfigCipher.INSTANCE.decrypt(body, handshake)
                ?: throw HostFallback.HostRequestException(RuntimeException("sub decrypt failed"))
        } else String(body, Charsets.UTF_8)
        // `_sokol_meta` — служебные поля сервера рядом с конфигом.
        val root = JSONObject(sub)
        val meta = root.optJSONObject("_sokol_meta")
        val meState = meta?.optString("state")?.takeIf { it.isNotBlank() }
        /**
         * has() keeps an explicit 0 apart from a missing key. optInt alone would give 0 for both.
         */
        val mePriceMonth = if (meta != null && meta.has("price_month")) meta.optInt("price_month") else null
        val meCurrency = meta?.optString("currency")?.takeIf { it.isNotBlank() }
        val meDetect = meta?.optJSONObject("detect")
        // Настройки stall-наблюдения от сервера сохраняем как есть.
        meta?.optJSONObject("stall_watch")?.let {
            AppPrefs.setStallWatchJson(SokolApplication.requireApplication(), it.toString())
        }
        val meDetectRefs = parseDetectRefs(meta)
        val meExpiresAt = if (meta != null && meta.has("expires_at_unix")) meta.optLong("expires_at_unix") else null
        val meTrialNotice = meta?.optJSONObject("trial_notice")
        // Число или строка с числом; отрицательное/нечисловое значение → null.
        val meConfigEpoch = if (meta != null && meta.has("config_epoch")) {
            // optInt returns -1 when the key holds no number, and then the string form is parsed
            // instead. A non-numeric string gives null through toIntOrNull.
            meta.optInt("config_epoch", -1).takeIf { it >= 0 }
                ?: meta.optString("config_epoch").toIntOrNull()?.takeIf { it >= 0 }
        } else null

        // Резервные хосты контрол-плейна от сервера — для следующих запросов через requestWithFallback().
        meta?.optJSONArray("control_plane_fallbacks")?.let { arr ->
            val hosts = (0 until arr.length()).map { arr.optString(it) }
            // optString turns non-string elements into their text and null entries into an empty
            // string. The list is passed on as it is, without filtering.
            HostFallback.saveHosts(hosts)
        }

        /**
         * This runs even when meta is missing, and then passes null and an empty list.
         */
        DetectConfig.STORE.save(meDetect, meDetectRefs)
        // Сохраняем только http(s)-ссылки; отсутствие ключа ничего не стирает.
        meta?.optString("other_devices_url")?.takeIf { it.startsWith("http") }?.let {
            AppPrefs.setOtherDevicesUrl(SokolApplication.requireApplication(), it)
        }
        meta?.optString("update_url")?.takeIf { it.startsWith("http") }?.let {
            AppPrefs.setUpdateUrl(SokolApplication.requireApplication(), it)
        }
        // Отсутствие ключа не сбрасывает сохранённый интервал.
        if (meta != null && meta.has("pull_interval_seconds")) {
            AppPrefs.setPullIntervalSec(
                SokolApplication.requireApplication(),
                meta.optInt("pull_interval_seconds"),
            )
        }
        // Пакеты приложений-исключений для Android. Пустые элементы пропускаются;
        // пустой список прежний кэш не перезаписывает.
        meta?.optJSONObject("tier_0_apps")?.optJSONArray("android")?.let { arr ->
            val pkgs = ArrayList<String>()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.optString("package")?.trim()
                    ?.takeIf { it.isNotEmpty() }?.let { pkgs.add(it) }
            }
            // When every element is blank or not an object, pkgs stays empty and the stored value
            // is left as it was.
            if (pkgs.isNotEmpty()) {
                AppPrefs.setTier0BypassApps(
                    SokolApplication.requireApplication(), JSONArray(pkgs).toString(),
                )
            }
        }
        // config = ответ без служебного `_sokol_meta`.
        root.remove("_sokol_meta")
        /**
         * The config is serialized only after the meta object is removed, so `_sokol_meta` never
         * appears in Fetched.config.
         */
        val config = root.toString()
        return@requestWithFallback Fetched(config, meState, mePriceMonth, meCurrency, meDetectRefs, meDetect, meExpiresAt, meTrialNotice, meConfigEpoch)
    }

    /** Извлечь detect-reference из `_sokol_meta`: предпочитаем массив `detect_ref[]`, падаем на скаляр. */
    private fun parseDetectRefs(meta: JSONObject?): List<String> {
        if (meta == null) return emptyList()
        // An array takes priority even when it is empty. In that case the result is empty and the
        // scalar `detect_ref` is never read.
        meta.optJSONArray("detect_ref")?.let { arr ->
            return (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
        }
        val single = meta.optString("detect_ref").trim()
        // A blank or missing scalar gives an empty list, never a list holding one "".
        return if (single.isNotEmpty()) listOf(single) else emptyList()
    }

    /** Разбор ISO-8601-метки `expires_at` из `/status` в unix-секунды. Пусто или не разобралось → 0. */
    internal fun parseExpiryEpoch(iso: String?): Long {
        if (iso.isNullOrBlank()) return 0L
        // Пробуем оба паттерна, первый успешный wins.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            runCatching {
                val f = SimpleDateFormat(pattern, Locale.US)
                f.timeZone = TimeZone.getTimeZone("UTC")
                // This return leaves parseExpiryEpoch itself, not only the runCatching block. A
                // ParseException is caught, and the loop moves on to the next pattern.
                // Milliseconds divided by 1000 truncate: 1_500 ms becomes 1 s.
                return f.parse(iso)!!.time / 1000
            }
        }
        // Reached only when neither pattern parses, so 0 also stands for "no expiry known".
        return 0L
    }

    // ── Actions ───────────────────────────────────────────────────────────────────────────────
    /**
     * Общий POST действия подписки через [postIdempotent]: 409 → [ConflictException],
     * любой другой не-2xx → IllegalArgumentException.
     */
    private fun postSubAction(
        endpoint: String,
        token: String,
    ) {
        val body = JSONObject().put("sub_token", token).toString()
        // No host fallback here, because postIdempotent posts only to the first candidate host.
        val (code, _) = postIdempotent(endpoint, body)
        // 409 is checked before the general 2xx range test, so a conflict has its own exception
        // type for callers.
        if (code == 409) throw ConflictException()
        if (code !in 200..299) throw IllegalArgumentException("action HTTP $code")
    }

    /** `POST /pay/autopay/cancel`. Throws [ConflictException] на 409. */
    fun cancelAutopay(token: String) = postSubAction("/pay/autopay/cancel", token)

    /** `POST /pay/autopay/restore`. Throws [ConflictException] на 409. */
    fun restoreAutopay(token: String) = postSubAction("/pay/autopay/restore", token)

    class ConflictException : Exception("409")

    // ── /pay/create ───────────────────────────────────────────────────────────────────────────
    data class Payment(val paymentUrl: String, val paymentId: String?)

    /**
     * `POST /pay/create` → `{payment_url, payment_id?}`. 400 → [BadRequestException],
     * прочий не-2xx → IllegalArgumentException. `plan` передаётся, только если не пустой.
     */
    fun createPayment(
        token: String,
        plan: String?,
        savePaymentMethod: Boolean,
    ): Payment {
        val body = JSONObject()
            .put("sub_token", token)
            .put("save_payment_method", savePaymentMethod)
            .apply { if (!plan.isNullOrBlank()) put("plan", plan) }
            .toString()
        val (code, text) = postIdempotent("/pay/create", body)
        // Only 400 maps to BadRequestException. Every other non-2xx, 409 included, becomes
        // IllegalArgumentException.
        if (code == 400) throw BadRequestException()
        if (code !in 200..299) throw IllegalArgumentException("pay/create HTTP $code")
        val json = JSONObject(text)
        // getString throws JSONException when `payment_url` is absent, even on a 2xx reply.
        return Payment(paymentUrl = json.getString("payment_url"), paymentId = json.optString("payment_id").takeIf { it.isNotBlank() })
    }

    /**
     * GET с фоллбэком по хостам (дедлайн 15s, таймаут на хост 6s); разбор тела — у вызывающего.
     */
    fun getStatusRaw(
        path: String,
        deviceId: String?,
    ): Pair<Int, String> = HostFallback.requestWithFallback(15_000L) { base ->
        val (code, text) = try {
            sendRequest("$base$path", "GET", null, deviceId, timeoutMs = 6_000)
        } catch (e: Exception) {
            throw HostFallback.HostRequestException(e)
        }
        // 401/402/403 — терминальные, код разбирает вызывающий; прочие не-2xx — на следующий хост.
        if (code !in 200..299 && code != 401 && code != 402 && code != 403) {
            throw HostFallback.HostRequestException(RuntimeException("HTTP $code"))
        }
        code to text
    }

    // ── /status ───────────────────────────────────────────────────────────────────────────────
    data class Plan(val key: String, val title: String, val months: Int, val price: Int, val days: Int, val pro: Boolean, val subtitle: String?)
    data class Referral(val registered: Int, val paid: Int, val goal: Int, val bonusYears: Int, val link: String?, val webLink: String?)

    data class Status(
        val appId: Long, val state: String?, val priceMonth: Int?, val currency: String?,
        val expiresAt: Long, val daysLeft: Int?, val autopayEnabled: Boolean, val telegramLinked: Boolean,
        val referral: Referral?, val plans: List<Plan>,
        /** Сырой `stack` сервера, разобранный через [CatalogLoader.Snapshot]. */
        val stack: CatalogLoader.Snapshot?,
        /** Рекуррент подписки. Отсутствие поля в ответе сервера ⇒ false. */
        val recurring: Boolean,
    )

    /** `GET /status/{token}`: разбор статуса и сохранение служебных полей в [AppPrefs]. */
    fun fetchStatus(token: String, deviceId: String?): Status {
        val (code, text) = getStatusRaw("/status/$token", deviceId)
        if (code !in 200..299) throw IllegalArgumentException("status HTTP $code")
        val json = JSONObject(text)
        /**
         * Missing numeric fields in `referral` become 0, and blank links become null.
         */
        val ref = json.optJSONObject("referral")?.let { Referral(it.optInt("registered"), it.optInt("paid"), it.optInt("goal"), it.optInt("bonus_years"), it.optString("link").takeIf { s -> s.isNotBlank() }, it.optString("web_link").takeIf { s -> s.isNotBlank() }) }
        val plans = ArrayList<Plan>()
        json.optJSONArray("plans")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { p -> plans.add(Plan(p.optString("key"), p.optString("title"), p.optInt("months"), p.optInt("price"), p.optInt("days"), p.optBoolean("pro", false), p.optString("subtitle").takeIf { s -> s.isNotBlank() })) }
            }
        }
        // Сохранить новый токен (если сервер его прислал), роль и state.
        json.optString("rotate_token").takeIf { it.isNotBlank() }?.let { AppPrefs.setSubToken(SokolApplication.requireApplication(), it) }
        /**
         * Unlike the token, role and state are always written. A missing or blank field stores
         * null over the previous value.
         */
        AppPrefs.setSubRole(SokolApplication.requireApplication(), json.optString("role").takeIf { it.isNotBlank() })
        AppPrefs.setSubState(SokolApplication.requireApplication(), json.optString("state").takeIf { it.isNotBlank() })
        // Счётчик устройств обновляем, только если сервер прислал `devices`.
        json.optJSONObject("devices")?.let { d ->
            AppPrefs.setDevCounters(
                SokolApplication.requireApplication(),
                d.optInt("used"),
                d.optInt("limit"))
        }
        val parsedState = json.optString("state").takeIf { it.isNotBlank() }
        return Status(
            appId = json.optLong("app_id"),
            state = parsedState,
            priceMonth = if (json.has("price_month")) json.optInt("price_month") else null,
            currency = json.optString("currency").takeIf { it.isNotBlank() },
            // 0 = ключ отсутствует или не разобрался.
            expiresAt = parseExpiryEpoch(json.optString("expires_at")),
            daysLeft = if (json.has("days_left")) json.optInt("days_left") else null,
            autopayEnabled = json.optBoolean("autopay_enabled"),
            telegramLinked = json.optBoolean("telegram_linked"),
            referral = ref,
            plans = plans,
            stack = CatalogLoader.Snapshot.parse(json.optJSONObject("stack")),
            recurring = json.optBoolean("recurring", false),
        )
    }

    class BadRequestException : Exception("400")
    data class Provision(val id: Long, val subToken: String)

    /**
     * POST на первый хост из [HostFallback.getHostCandidates] с новым `Idempotency-Key`
     * (таймаут по умолчанию). Код и тело возвращаются как есть.
     */
    fun postIdempotent(
        path: String,
        body: String,
    ): Pair<Int, String> = sendRequest(
        "${HostFallback.getHostCandidates().first().url}$path", "POST", body, null,
        mapOf("Idempotency-Key" to UUID.randomUUID().toString()),
    )

    internal fun sendRequest(
        urlStr: String, method: String, body: String?, deviceId: String?,
        extraHeaders: Map<String, String>? = null, timeoutMs: Int = 15_000,
    ): Pair<Int, String> {
        /**
         * Exceptions from this method are not wrapped here. Callers that use fallback turn them
         * into HostRequestException themselves.
         */
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.apply {
                // The read timeout is 5 s longer than the connect timeout. With timeoutMs = 6_000
                // the read may wait 11_000 ms.
                requestMethod = method; connectTimeout = timeoutMs; readTimeout = timeoutMs + 5_000
                setRequestProperty("Accept", "application/json"); setRequestProperty("User-Agent", "WelleNex Android")
                extraHeaders?.forEach { (k, v) -> setRequestProperty(k, v) }
                // Extra headers are applied before the fixed ones, so a caller cannot override
                // caps, build or device id.
                setRequestProperty("X-Sokol-Caps", "selector,switch,groupn,goodput,cplearn,panic,cfgreset,stab2,proto=reality|httpupgrade|hysteria2|anytls|ss2022")
                setRequestProperty("X-Sokol-Build", CLIENT_BUILD)
                deviceId?.let { if (it.isNotBlank()) setRequestProperty("X-Device-Id", it) }
                // Setting doOutput and writing the body must happen before responseCode, which
                // sends the request.
                if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
            }
            val code = conn.responseCode
            // For non-2xx replies the body is in errorStream, which can be null. In that case the
            // text is "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally { conn.disconnect() }
    }

    /**
     * POST с одним `Idempotency-Key` на все хосты фоллбэка (дедлайн 15s, таймаут на хост 6s).
     * Коды из `terminal` и 2xx возвращаются вызывающему, остальные — на следующий хост.
     */
    @JvmOverloads
    fun postUntilTerminal(
        path: String,
        body: String,
        terminal: Set<Int> = setOf(200, 401, 402, 403, 409),
    ): Pair<Int, String> {
        // One key is made before the fallback loop, so every host retry carries the same
        // Idempotency-Key and the server can recognise a repeat of the same POST.
        val key = UUID.randomUUID().toString()
        return HostFallback.requestWithFallback(15_000L) { base ->
            val (code, text) = try {
                sendRequest("$base$path", "POST", body, null, mapOf("Idempotency-Key" to key), 6_000)
            } catch (e: Exception) {
                throw HostFallback.HostRequestException(e)
            }
            // Any 2xx is returned even when it is not in terminal. The 200 in the default set only
            // repeats this rule.
            if (code in terminal || code in 200..299) code to text
            else throw HostFallback.HostRequestException(RuntimeException("HTTP $code"))
        }
    }

    /** `POST /provision` — создать анонимный аккаунт. */
    fun provision(deviceId: String, attribution: org.json.JSONObject): Provision {
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("platform", "android")
            .put("attribution", attribution)
            .put("attestation_token", Attestation.token())
            .toString()
        val text = HostFallback.requestWithFallback { base ->
            val (code, t) = try {
                sendRequest("$base/provision", "POST", body, null, null, 15_000)
            } catch (e: Exception) {
                throw HostFallback.HostRequestException(e)
            }
            // Транзиентные коды (408/429/5xx) — на следующий хост; прочие не-2xx — обычным RuntimeException.
            when {
                code in 200..299 -> t
                // Only timeout, rate-limit and server errors try another host. Other client errors
                // are thrown as a plain RuntimeException and stop the fallback.
                code == 408 || code == 429 || code in 500..599 -> throw HostFallback.HostRequestException(RuntimeException("provision HTTP $code"))
                else -> throw RuntimeException("provision HTTP $code")
            }
        }
        val json = JSONObject(text)
        // getString throws when `sub_token` is absent, while a missing id becomes 0.
        return Provision(id = json.optLong("id"), subToken = json.getString("sub_token"))
    }
}

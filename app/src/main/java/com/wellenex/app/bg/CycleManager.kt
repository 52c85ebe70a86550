/*
 * Runs a two-second monitoring loop that watches VPN connections for a stall, where new
 * connections keep opening but no download bytes arrive, and answers it by redialing and, when
 * allowed, switching the group to a probed standby member. Each tick of runLoop first resets
 * history if the network changed. It then scans connections into a sliding sample window, probes
 * the standby and releases expired parks, and only when enabled evaluates a switch. These steps
 * share the parking flags, the download baselines and the standby fields. start and stop own the
 * single loop job, while env supplies config, group data and the event sink.
 */
package com.wellenex.app.bg

import android.util.Log
import app.catalog.DetectConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.coroutineContext
import kotlin.random.Random

class CycleManager(
    private val env: CoreBridge,
    private val scope: CoroutineScope,
) {
    /** Срез одного тика: новые соединения и прирост download. */
    private data class Sample(val at: Long, val connNew: Int, val downDelta: Long)

    private var loopJob: Job? = null

    // Состояние паркинга и переключений.
    private var cellDead = false
    /**
     * Set only when the cell_dead park begins and not refreshed while still parked, so the park
     * timeout counts from the first detection.
     */
    private var cellDeadSince = 0L
    /**
     * Set after a switch is reverted; cleared by timeout, by a new stall episode in
     * maybeSwitchMember, or by a network change.
     */
    private var falseAlarmParked = false
    private var falseAlarmSince = 0L
    /**
     * Assigned before clashSelect, so a failed select still starts the cooldown.
     */
    private var lastSwitch = 0L
    /**
     * Last network-change stamp already handled; a larger stamp from env triggers
     * resetOnNetworkChange.
     */
    private var networkStamp = 0L

    // Standby-бокс и результат его проверки.
    private var currentMember: String? = null
    /**
     * Result of the last probe of currentMember; a switch requires it to be true.
     */
    private var probeOk = false
    private var lastProbeAt = 0L
    /**
     * Zero means no interval has been drawn yet, so probeMember draws a fresh jittered one.
     */
    private var probeIntervalMs = 0L
    /**
     * Total VPN download growth measured by the latest successful scan; a positive value releases
     * the cell_dead park.
     */
    private var newBytes = 0L

    // Период цикла.
    private val delayMs = 2_000L

    // Состояние опроса соединений (/connections) между тиками.
    private var activeSequences = HashSet<String>()
    /**
     * Keyed by connection id and shared by scanConnections and hasDownloadGain, so each measures
     * growth since whichever of them polled last.
     */
    private val downloadTotals = HashMap<String, Long>()
    private val samples = ArrayList<Sample>()

    /**
     * Times of successful switches; pruned to the last hour and compared with maxSwitchPerHour.
     */
    private val switchTimes = ArrayDeque<Long>()

    // ── Есть ли прирост download у VPN-соединений с прошлого опроса ──

    private suspend fun hasDownloadGain(): Boolean {
        // Returns false when connection data is missing. It updates baselines in place without
        // dropping closed ids, and an id seen for the first time only records its baseline and
        // adds no gain.
        val conns = env.clashJson("connections") ?: return false
        val arr = conns.optJSONArray("connections") ?: return false
        val memberInfo = env.groupMembers()
        val vpnMember = memberInfo?.second
        var gain = 0L
        for (i in 0 until arr.length()) {
            val conn = arr.optJSONObject(i) ?: continue
            val sequence = conn.optString("id")
            if (sequence.isEmpty()) continue
            val chainsArr = conn.optJSONArray("chains")
            val chains = if (chainsArr != null) {
                (0 until chainsArr.length()).map { chainsArr.optString(it) }
            } else emptyList()

            // A connection counts as VPN if its chain contains the active member, or if the chain
            // is non-empty and has no "direct" entry, so it counts even when vpnMember is null.
            val inVpn = (vpnMember != null && chains.contains(vpnMember)) ||
                (chains.isNotEmpty() && !chains.contains("direct"))
            if (!inVpn) continue
            val down = conn.optLong("download")
            val prev = downloadTotals[sequence]
            // Only growth is added; a counter that went down adds nothing but still replaces the
            // baseline.
            if (prev != null && down > prev) gain += (down - prev)
            downloadTotals[sequence] = down
        }
        return gain > 0
    }

    private fun jitter(ms: Long): Long {
        // rand is uniform in [-0.30, 0.30), so 10000 ms becomes a value from 7000 to about 13000
        // ms.
        val rand = (Random.nextDouble() * 2 - 1) * 0.30
        return (ms * (1.0 + rand)).toLong()
    }

    private suspend fun runLoop() {
        while (coroutineContext.isActive) {
            val cfg = env.cfg()
            // Runs before the scan so that, after a network change, the scan starts from empty
            // baselines.
            resetOnNetworkChange()

            // Опрос соединений и probe standby — до переключения.
            scanConnections(cfg)
            // Probing before the switch check lets maybeSwitchMember see the latest currentMember
            // and probeOk.
            probeMember(cfg)

            // Таймаут паркинга cell_dead / false_alarm.
            releaseParkIfDue(cfg)

            // Переключение только при включённой настройке.
            if (cfg.isEnabled) {
                // Can suspend through redial delays and the verdict window, so one tick may last
                // far longer than delayMs.
                maybeSwitchMember(cfg)
            }

            delay(delayMs)
        }
    }

    private fun pruneSwitchTimes() {
        // One-hour window in ms.
        val cutoff = System.currentTimeMillis() - 3_600_000L
        while (switchTimes.isNotEmpty() && switchTimes.first() < cutoff) {
            switchTimes.removeFirst()
        }
    }

    private fun releaseParkIfDue(cfg: DetectConfig) {
        val now = System.currentTimeMillis()
        if (cellDead) {
            // Парк cell_dead снимается доставкой (прирост download с прошлого опроса)
            // или таймаутом.
            if (newBytes > 0) {
                cellDead = false
                env.sendEvent("park_released", mapOf("by" to "delivery", "from" to "cell_dead"))
            } else if (now - cellDeadSince >= cfg.parkTimeoutSec * 1000L) {
                cellDead = false
                env.sendEvent("park_released", mapOf("by" to "timeout", "from" to "cell_dead"))
            }
        }
        if (falseAlarmParked && now - falseAlarmSince >= cfg.parkTimeoutSec * 1000L) {
            falseAlarmParked = false
            env.sendEvent("park_released", mapOf("by" to "timeout"))
        }
    }

    private suspend fun switchMember(cfg: DetectConfig) {
        // first is the member list and second the active member; with no data nothing happens.
        val memberInfo = env.groupMembers() ?: return
        val from = memberInfo.second

        // Проверка стороны через ru-дискриминатор.
        val memberRu = env.ruDiscriminator()
        // A false first value parks as cell_dead. The start time is kept if already parked, but
        // the event is sent on every such call.
        if (!memberRu.first) {
            if (!cellDead) {
                cellDead = true
                cellDeadSince = System.currentTimeMillis()
            }
            env.sendEvent(
                "cell_dead",
                mapOf("passes" to memberRu.second, "n" to memberRu.third)
            )
        }

        // Редиалы: до redialMax попыток, после каждой — проверка прироста download.
        val maxAttempts = maxOf(1, cfg.redialMax)
        var attempt = 1
        env.redialActive()
        delay(cfg.redialIntervalMs)
        var healthy = hasDownloadGain()
        while (true) {
            env.sendEvent(
                "redial",
                mapOf("attempt" to attempt, "result" to if (healthy) "ok" else "miss")
            )
            if (healthy) return
            if (attempt == maxAttempts) break  // все редиалы без прироста
            attempt++
            env.redialActive()
            delay(cfg.redialIntervalMs)
            healthy = hasDownloadGain()
        }
        // While parked as cell_dead, failed redials never lead to a switch.
        if (cellDead) return

        // ── Ограничения на переключение ──
        val now = System.currentTimeMillis()
        // Guards in order: settle time after a network change, wake debounce, per-hour cap (zero
        // or less disables switching), cooldown since the last attempt, and switches counted in
        // the past hour.
        if (now - env.netChangeStamp() <= cfg.settleSec * 1000L) return
        if (now - env.wakeStamp() <= cfg.wakeDebounceSec * 1000L) return
        pruneSwitchTimes()
        if (cfg.maxSwitchPerHour <= 0) return
        if (now - lastSwitch <= cfg.switchCooldownSec * 1000L) return
        if (switchTimes.size >= cfg.maxSwitchPerHour) return
        // Цель — standby-бокс, прошедший probe.
        val tie = currentMember ?: return
        if (memberInfo.first.size <= 1) return
        if (!probeOk) return

        lastSwitch = now
        if (!env.clashSelect(tie)) return
        env.setActiveMember(tie)
        switchTimes.addLast(System.currentTimeMillis())
        env.sendEvent(
            "member_switch",
            mapOf(
                "from" to from, "to" to tie, "verdict" to JSONObject.NULL,
                "ms_gap" to 0, "standby_warm" to true
            )
        )
        // Выбор нового standby.
        chooseNextMember(tie, memberInfo.first)

        // Фоновая проверка старого бокса: три пробы с интервалом 2с.
        scope.launch {
            var hits = 0
            repeat(3) { i ->
                if (env.memberRtt(from) != null) hits++
                if (i < 2) delay(2_000L)
            }
            val verdicts = mapOf("box" to from, "verdict" to if (hits == 0) "box_dead" else "box_throttled")
            env.sendEvent("probe_verdict", verdicts)
        }

        // Окно ложной тревоги: без прироста download — возврат на прежний бокс.
        val stop = System.currentTimeMillis() + cfg.verdictWindowSec * 1000L
        while (System.currentTimeMillis() < stop) {
            // On cancellation it returns without reverting.
            if (!coroutineContext.isActive) return
            delay(1_000L)
            if (hasDownloadGain()) return
        }
        // Reverting ignores the select result and does not touch lastSwitch or switchTimes.
        env.clashSelect(from)
        env.setActiveMember(from)
        env.sendEvent("false_alarm", mapOf("box" to from))
        chooseNextMember(from, memberInfo.first)
        falseAlarmParked = true
        falseAlarmSince = System.currentTimeMillis()
    }

    // ── Опрос /connections: новые соединения и прирост download за тик ──
    // Считаются только соединения через VPN-группу.
    private suspend fun scanConnections(cfg: DetectConfig) {
        // If data is missing, newBytes and the samples keep their previous values.
        val conns = env.clashJson("connections") ?: return
        val arr = conns.optJSONArray("connections") ?: return

        // Находим активные соединения через туннель и считаем прирост download.
        val vpnMemberInfo = env.groupMembers()
        val vpnMember = vpnMemberInfo?.second

        val currentSequences = HashSet<String>()
        val currentDownloads = HashMap<String, Long>()
        var totalDownloadDelta = 0L
        for (i in 0 until arr.length()) {
            val conn = arr.optJSONObject(i) ?: continue
            val sequence = conn.optString("id")
            if (sequence.isEmpty()) continue
            val chainsArr = conn.optJSONArray("chains")
            val chains = if (chainsArr != null) {
                (0 until chainsArr.length()).map { chainsArr.optString(it) }
            } else emptyList()
            val inVpn = (vpnMember != null && chains.contains(vpnMember)) ||
                (chains.isNotEmpty() && !chains.contains("direct"))
            if (inVpn) {
                currentSequences.add(sequence)
                val down = conn.optLong("download")
                currentDownloads[sequence] = down

                val prev = downloadTotals[sequence]
                if (prev != null && down > prev) {
                    totalDownloadDelta += (down - prev)
                }
            }
        }
        // After a reset, activeSequences is empty, so every current connection counts as new on
        // the first scan.
        val connNewCount = currentSequences.count { it !in activeSequences }
        activeSequences = currentSequences
        // Replacing the map drops closed ids and overwrites baselines stored by hasDownloadGain.
        downloadTotals.clear()
        downloadTotals.putAll(currentDownloads)
        newBytes = totalDownloadDelta

        val sample = Sample(System.currentTimeMillis(), connNewCount, totalDownloadDelta)
        samples.add(sample)
        // For example, throttleWindowSec 30 keeps only samples from the last 30 s.
        val cutoff = sample.at - cfg.throttleWindowSec * 1000L
        samples.removeAll { it.at < cutoff }
    }

    // ── Standby: выбор и проверка ──

    /**
     * Standby = ближайший по порядку после s бокс с другим хостом. Если у всех
     * кандидатов тот же хост — берём первого другого по порядку.
     */
    private fun chooseNextMember(s: String, mb: List<String>) {
        // Clears probe state so the new standby gets a fresh jittered interval; lastProbeAt is
        // kept, so the next probe waits out that interval counted from the last probe.
        currentMember = null
        probeOk = false
        probeIntervalMs = 0L
        if (mb.isEmpty()) return

        val srcHost = env.memberHost(s)
        // If s is absent, the scan starts after index 0 and reaches index 0 last; for [A,B,C] and
        // s=B, it tries C and then A.
        val oi = mb.indexOf(s).let { if (it < 0) 0 else it }
        var fallback: String? = null
        for (k in 1..mb.size) {
            val t = mb[(oi + k) % mb.size]
            if (t == s) continue
            if (fallback == null) fallback = t
            val tHost = env.memberHost(t)
            // An unknown host on either side counts as different.
            if (srcHost != null && tHost != null && srcHost == tHost) continue
            currentMember = t
            return
        }
        // Все кандидаты на том же хосте.
        currentMember = fallback
    }

    /**
     * Периодический probe standby-бокса и отправка его состояния.
     */
    private suspend fun probeMember(cfg: DetectConfig) {
        // When detection is off, the standby is dropped and the telemetry is cleared on every
        // tick.
        if (!cfg.isEnabled) { currentMember = null; probeOk = false; env.setStandbyTelemetry(null, false); return }
        val ka = cfg.standbyKeepaliveSec
        // standby_keepalive_sec <= 0 выключает probe.
        if (ka <= 0) { currentMember = null; probeOk = false; env.setStandbyTelemetry(null, false); return }

        val memberInfo = env.groupMembers() ?: return
        val ms = memberInfo.first
        // A new standby is chosen when there is none, it left the group, or it became the active
        // member.
        if (currentMember == null || !ms.contains(currentMember) || currentMember == memberInfo.second) {
            chooseNextMember(memberInfo.second, ms)
        }
        val tt = currentMember
        if (tt == null) { env.setStandbyTelemetry(null, false); return }

        // lastProbeAt starts at zero, so the first probe runs on the first tick.
        if (probeIntervalMs == 0L) probeIntervalMs = jitter(ka * 1000L)
        if (System.currentTimeMillis() - lastProbeAt >= probeIntervalMs) {
            lastProbeAt = System.currentTimeMillis()
            // Бокс одобрен, если probe вернул ответ.
            probeOk = env.memberRtt(tt) != null
            probeIntervalMs = jitter(ka * 1000L)
        }
        env.setStandbyTelemetry(currentMember, probeOk)
    }

    private suspend fun maybeSwitchMember(cfg: DetectConfig) {
        // At least two samples are needed; the stall test sums the whole window.
        if (samples.size < 2) return
        val connNew = samples.sumOf { it.connNew }
        val downDelta = samples.sumOf { it.downDelta }

        // Мёртвая сторона: соединения открываются, байт не прибавилось → switch.
        if (connNew > 0 && downDelta == 0L) {
            if (falseAlarmParked) {
                falseAlarmParked = false
                env.sendEvent("park_released", mapOf("by" to "new_episode"))
            }
            switchMember(cfg)
            // The window is cleared after switchMember whatever its outcome, so the next episode
            // needs fresh samples.
            samples.clear()
        }
    }

    /**
     * Смена сети: сброс истории опроса и снятие паркинга.
     */
    private fun resetOnNetworkChange() {
        val stamp = env.netChangeStamp()
        // networkStamp starts at zero, so the first positive stamp causes a reset on the first
        // tick.
        if (stamp <= networkStamp) return
        networkStamp = stamp
        samples.clear()
        // Первый скан после сброса примет текущие соединения за базу.
        activeSequences.clear()
        downloadTotals.clear()
        if (cellDead) {
            cellDead = false
            env.sendEvent("park_released", mapOf("by" to "network_change", "from" to "cell_dead"))
        }
        if (falseAlarmParked) {
            falseAlarmParked = false
            env.sendEvent("park_released", mapOf("by" to "network_change"))
        }
    }

    fun start() {
        // Restarting cancels the old loop but keeps all state fields.
        loopJob?.cancel()
        loopJob = scope.launch { runLoop() }
        Log.i("Sokol", "[cycle] запущен")
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
        // Only the telemetry is cleared; parks, samples and the standby remain for the next start.
        env.setStandbyTelemetry(null, false)
        Log.i("Sokol", "[cycle] остановлен")
    }
}

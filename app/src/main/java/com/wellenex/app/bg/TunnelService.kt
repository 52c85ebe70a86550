/*
 * Runs the VPN core as a VpnService. Each start command spawns a thread that takes the stored
 * config (falling back to ConfigTemplate's) and starts a libbox service from it, reporting
 * progress to ConnectionState, CrashBreadcrumbs and telemetry. connect and the shutdown in
 * onDestroy both synchronize on the service, so a stop never interleaves with a start on the core
 * field. A second start replaces the running core. A failure marks the state disconnected with its
 * message and stops the service.
 */
package com.wellenex.app.bg

import android.content.Intent
import android.net.VpnService
import app.prefs.AppPrefs
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox

/** The tunnel: starts the VPN core on the stored config, closes it on stop. */
class TunnelService : VpnService() {

    private var core: BoxService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Starting the core blocks, so it runs on its own thread. START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        Thread { connect() }.start()
        return START_NOT_STICKY
    }

    @Synchronized
    private fun connect() {
        val telemetry = SokolTelemetry(this)
        val startedMs = System.currentTimeMillis()
        ConnectionState.INSTANCE.onConnecting()
        CrashBreadcrumbs.instance.write(this, "connect", "config")
        telemetry.reportEvent("connect_start")
        // Records how far the start got, so a failure is reported as either "config" or "core".
        var phase = "config"
        try {
            val config = AppPrefs.getConfig(this) ?: ConfigTemplate.instance.loadConfigTemplate()
                ?: throw IllegalStateException("no config")
            val configMs = (System.currentTimeMillis() - startedMs).toInt()
            phase = "core"
            CrashBreadcrumbs.instance.append(this, phase)
            // Closing the previous core first is what lets a second start act as a restart.
            core?.close()
            core = null
            core = Libbox.newService(config).also { it.start() }
            ConnectionState.INSTANCE.onConnected()
            CrashBreadcrumbs.instance.clear(this)
            telemetry.reportConnect(configMs, (System.currentTimeMillis() - startedMs).toInt(), null, "ok", 0)
        } catch (e: Throwable) {
            CrashBreadcrumbs.instance.clear(this)
            ConnectionState.INSTANCE.onDisconnected(e.message ?: e.javaClass.simpleName)
            telemetry.reportEvent("connect_fail", phase)
            AppPrefs.setConnectFails(this, AppPrefs.getConnectFails(this) + 1)
            telemetry.reportConnect(null, null, null, "fail", 0)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Only a core that was actually running reports a disconnect. A stop after a failed
        // connect therefore keeps the error message that the failure stored.
        val running = synchronized(this) { core?.also { it.close() }.also { core = null } }
        if (running != null) {
            ConnectionState.INSTANCE.onDisconnected(null)
            SokolTelemetry(this).reportEvent("tunnel_stop")
        }
        super.onDestroy()
    }
}

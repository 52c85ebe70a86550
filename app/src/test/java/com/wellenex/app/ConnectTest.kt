/*
 * Runs connect and disconnect through MainActivity, using shadows to grant the VPN consent and to
 * start TunnelService by hand from the intent the activity sent. setUp resets prefs and
 * ConnectionState, signs up against a fresh ControlPlaneServer, and waits for a config before any
 * tap. The tests follow the status text, button, uptime, notification and telemetry through a good
 * connect, a config with no outbounds, and a connect held after its crash breadcrumb is written.
 */
package com.wellenex.app

import android.app.Activity
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import app.prefs.AppPrefs
import com.wellenex.app.bg.ConnectionState
import com.wellenex.app.bg.EventOutbox
import com.wellenex.app.bg.TunnelService
import controlplane.ControlPlaneServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Connect and disconnect from the main screen through the tunnel service and the core stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    private val app = SokolApplication.requireApplication()
    /**
     * Written at the start of a connect and gone once it completes; a start of the app that finds
     * it sends crash_connect and removes it.
     */
    private val crumb = File(app.filesDir, "crash_breadcrumb")
    private lateinit var server: ControlPlaneServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.resetPrefs()
        // ConnectionState is a shared singleton, so its error and status are reset between tests.
        ConnectionState.INSTANCE.lastError.value = null
        ConnectionState.INSTANCE.status.value = ConnectionState.Status.DISCONNECTED
        server = ControlPlaneServer().start(0)
        TestSupport.signUp(server)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.await("config") { AppPrefs.getConfig(app) != null }
    }

    @After
    fun tearDown() = server.stop()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tapConnect() = activity.findViewById<View>(R.id.connectButton).performClick()

    /** The user allows the VPN in the system dialog that VpnService.prepare asked for. */
    private fun allowVpn() = shadowOf(activity).run {
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    private fun startedTunnel() = shadowOf(activity).nextStartedService.let {
        assertEquals(TunnelService::class.java.name, it.component!!.className)
        // Creates the service and delivers the exact intent the activity sent, with start id 1.
        Robolectric.buildService(TunnelService::class.java, it).create().startCommand(0, 1)
    }

    private fun sent(event: String) = server.telemetry().filter { it.optString("event") == event }

    /** Waits without running the main looper (which must not reach the held outbox lock). */
    private fun waitOff(check: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!check()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun connectButtonBringsTheTunnelUpAndDown() {
        tapConnect()
        // A second tap while consent is pending adds nothing: exactly one consent request and one
        // service start follow.
        tapConnect()
        allowVpn()
        val tunnel = startedTunnel()
        assertNull(shadowOf(activity).nextStartedService)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        TestSupport.await("connected") { text(R.id.status) == "Подключено" }
        assertEquals("Отключить", text(R.id.connectButton))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.uptime).visibility)
        assertTrue(text(R.id.uptime).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertTrue(activity.findViewById<View>(R.id.connectionView).isActivated)
        assertEquals(1, notifications.size)
        assertTrue(AppPrefs.isEverConnected(app))
        assertFalse(crumb.exists())

        tapConnect()
        assertEquals(TunnelService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // The shadow only records the stop, so the test destroys the service itself to finish the
        // disconnect.
        tunnel.destroy()

        TestSupport.await("disconnected") { text(R.id.status) == "Не подключено" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.uptime).visibility)
        assertTrue(notifications.isEmpty())
        TestSupport.await("tunnel_stop") { sent("tunnel_stop").isNotEmpty() }
    }

    @Test
    fun aConfigWithoutOutboundsFailsTheConnect() {
        AppPrefs.setConfig(app, """{"outbounds": []}""")

        tapConnect()
        allowVpn()
        startedTunnel()

        TestSupport.await("error") { text(R.id.status) == "Ошибка: config has no outbounds" }
        assertEquals("Подключить", text(R.id.connectButton))
        // The failed connect counts one failure and is reported with fail_phase core.
        assertEquals(1, AppPrefs.getConnectFails(app))
        TestSupport.await("connect_fail") { sent("connect_fail").isNotEmpty() }
        assertEquals("core", sent("connect_fail")[0].getString("fail_phase"))
    }

    @Test
    fun aConnectCutShortLeavesACrumbThatTheNextStartReports() {
        // holding the outbox lock stops the connect right after its crumb is written
        val outboxLock = EventOutbox::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(null)!!
        synchronized(outboxLock) {
            tapConnect()
            allowVpn()
            startedTunnel()
            waitOff { crumb.exists() }
            assertTrue(crumb.readText().startsWith("connect\n"))
            assertEquals(ConnectionState.Status.CONNECTING, ConnectionState.INSTANCE.status.value)
            // Rerunning the app's onCreate finds the crumb, reports it and deletes it, while the
            // held connect is still blocked.
            app.onCreate()
            waitOff { !crumb.exists() }
        }
        // Releasing the lock lets the held connect finish, and the crash report goes out with a
        // trace starting with the op and age.
        TestSupport.await("crash_connect") { sent("crash_connect").isNotEmpty() }
        assertTrue(sent("crash_connect")[0].getString("trace").startsWith("op=connect age="))
        TestSupport.await("connected") { text(R.id.status) == "Подключено" }
        assertFalse(crumb.exists())
    }
}

package com.wellenex.app

import androidx.lifecycle.lifecycleScope
import app.prefs.AppPrefs
import com.wellenex.app.bg.ConnectionState
import controlplane.ControlPlaneServer
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The main screen of a device with an account on the stand-in server. */
abstract class MainScreenFixture {

    protected val ctx get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: ControlPlaneServer
    protected lateinit var token: String
    private var controller: ActivityController<MainActivity>? = null

    @Before fun startServer() {
        TestSupport.resetPrefs()
        ConnectionState.INSTANCE.onDisconnected(null)
        server = ControlPlaneServer().start(0)
        token = TestSupport.signUp(server)
    }

    @After fun stopServer() {
        controller?.let { runCatching { it.pause().stop().destroy() } }
        runCatching { server.stop() }
    }

    /** Opens the main screen for an account in [state] and waits until provisioning and status sync end. */
    protected fun open(state: String): ActivityController<MainActivity> {
        server.setState(token, state)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also {
            controller = it
            settle(it.get())
            assertEquals(state, AppPrefs.getState(ctx))
        }
    }

    /** Waits until only the connection-state collector is left running in the activity. */
    protected fun settle(a: MainActivity) =
        TestSupport.await("main screen work") { a.lifecycleScope.coroutineContext[Job]!!.children.count() == 1 }
}

/*
 * Starts MainActivity fresh against a local ControlPlaneServer and checks its first start. The
 * consent sheet must appear before any account exists. Accepting it provisions an account and
 * stores the token, id and config, while declining finishes the activity. Later starts with a
 * recorded disclosure skip the sheet and refresh the stored config. setUp clears preferences and
 * points the last good host at the server, and tearDown stops the server.
 */
package com.wellenex.app

import android.view.View
import android.widget.TextView
import app.catalog.SubscriptionApi
import app.prefs.AppPrefs
import app.ui.PrivacyConsentDialog
import controlplane.ControlPlaneServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main screen's start: consent on the first run, then provisioning. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = SokolApplication.requireApplication()
    private lateinit var server: ControlPlaneServer

    @Before
    fun setUp() {
        TestSupport.resetPrefs()
        // Port 0 picks a free port. The activity reaches the server through the last good host
        // preference set on the next line.
        server = ControlPlaneServer().start(0)
        AppPrefs.setCpLastGoodHost(app, server.url())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup runs create, start, resume and visible, so anything the activity begins on start is
     * under way when this returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tapInConsentSheet(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun firstRunAsksConsentBeforeAnyRequestThenProvisions() {
        val activity = start()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // No account exists yet: provisioning waits for consent.
        assertEquals(0, server.accountCount())

        tapInConsentSheet(R.id.acceptButton)

        TestSupport.await("provisioning") { AppPrefs.getConfig(app) != null }
        assertTrue(PrivacyConsentDialog.instance.isConsentGiven(activity))
        assertEquals(1, server.accountCount())
        val token = AppPrefs.getSubToken(app)!!
        // The id stored locally matches the server's account for the stored token.
        assertEquals(server.account(token).id, AppPrefs.getId(app))
        // no keystore here: the plain fallback writes nothing into the encrypted file's name
        assertTrue(app.getSharedPreferences("sokol_enc", 0).all.isEmpty())
        // The stored config parses as JSON with at least one outbound.
        assertTrue(JSONObject(AppPrefs.getConfig(app)!!).getJSONArray("outbounds").length() > 0)
        TestSupport.await("provision_ok") { server.telemetry().any { it.optString("event") == "provision_ok" } }
    }

    @Test
    fun declineClosesTheScreenWithoutAnAccount() {
        val activity = start()
        tapInConsentSheet(R.id.declineButton)

        assertTrue(activity.isFinishing)
        assertEquals(0, server.accountCount())
        assertNull(AppPrefs.getSubToken(app))
    }

    @Test
    fun laterStartsSkipConsentAndReimportTheConfig() {
        // Disclosure version 1 counts as consent already given, so the start shows no sheet.
        AppPrefs.setDisclosureV(app, 1)
        // Provisions through the API directly, so the server holds an account for the token before
        // the screen opens.
        AppPrefs.setSubToken(app, SubscriptionApi.provision(AppPrefs.getDeviceId(app), JSONObject()).subToken)
        // A placeholder config lets the test see the refresh replace it.
        AppPrefs.setConfig(app, "{}")

        val activity = start()

        assertNull(ShadowDialog.getLatestDialog())
        TestSupport.await("config refresh") { AppPrefs.getConfig(app) != "{}" }
        assertEquals(1, server.accountCount())
        // The monthly price from the server is saved during the refresh.
        assertEquals(199, AppPrefs.getPriceMonth(app))

        activity.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anUnreachableServerShowsAMessage() {
        AppPrefs.setDisclosureV(app, 1)
        // Nothing is expected to listen on loopback port 1, so the requests fail and no token is
        // stored.
        AppPrefs.setCpLastGoodHost(app, "http://127.0.0.1:1")

        val status = start().findViewById<TextView>(R.id.status)

        TestSupport.await("message") { status.text == "Нет связи с сервером" }
        assertNull(AppPrefs.getSubToken(app))
    }
}

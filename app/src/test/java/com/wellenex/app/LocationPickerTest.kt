/*
 * Drives the main screen's location and protocol sheet under Robolectric against a local
 * control-plane server. Most tests open the screen through MainScreenFixture.open for an account
 * state, tap the title to show the sheet, and read the sheet back by walking the latest dialog's
 * view tree. The helpers all, texts and kids flatten views into lists of strings, so whole rows
 * can be compared as plain text. sheet depends on the layout order: the header first, then the
 * list or the protocol rows. Tests that call LocationSheetBuilder.showLocationSheet directly build
 * their own catalog, so the sheet they read is the one that call made. Network work is awaited
 * with TestSupport.await rather than assumed finished.
 */
package com.wellenex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.catalog.CatalogLoader
import app.prefs.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket

/** Issue 6: the location and protocol picker of the main screen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LocationPickerTest : MainScreenFixture() {

    /** The stand-in's automatic choice: the first online location with its first protocol. */
    private val auto = "Нидерланды · VLESS Reality"

    /** Opens the main screen for an account in [state], with the automatic choice in its title. */
    private fun openScreen(state: String): MainActivity = open(state).get().also {
        // Fails early if the server returned a manual selection instead of the automatic one, so
        // the later assertions start from a known title.
        assertEquals(auto, heading(it).text.toString())
    }

    private fun heading(a: MainActivity) = MainActivity.getBinding(a).title
    /**
     * Depth-first, pre-order walk: the view itself comes first, then each child's subtree in child
     * order, so texts returns labels in child order.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Keeps only TextViews. Android buttons extend TextView, so button labels are included as
     * well.
     */
    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }

    /** The content of the latest sheet: the header, then the location list or the protocol rows and button. */
    private fun sheet(): ViewGroup {
        // Only the most recently shown dialog is inspected, so after a tap that opens a new sheet
        // this returns the new one.
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        // A NestedScrollView holds a single child, and that child is the content group returned
        // here.
        return (d.window!!.decorView.all().first { it is NestedScrollView } as ViewGroup).getChildAt(0) as ViewGroup
    }
    /**
     * Index 1 is the row container below the header. While the catalog loads, it holds a single
     * placeholder row.
     */
    private fun locationRows() = (sheet().getChildAt(1) as ViewGroup).kids()

    @Test fun trialSheetListsLocationsLockedAndAPickOpensThePlans() {
        val a = openScreen("trial")
        heading(a).performClick()
        // Right after the tap only the loading placeholder is shown, before the fresh catalog
        // arrives.
        assertEquals(listOf("Загружаем список…"), locationRows().flatMap { it.texts() })
        // Four rows: the automatic entry plus the three locations from the server's catalog.
        TestSupport.await("fresh catalog") { locationRows().size == 4 }
        // In trial, online locations show a PRO badge where a paid account sees latency and a
        // chevron. The offline one shows its offline label, and the check mark sits on the
        // automatic row because nothing is selected.
        assertEquals(listOf(
            listOf("⚡", "Автоматически", "Самая быстрая доступная локация", "✓"),
            listOf("🇳🇱", "Нидерланды", "PRO"),
            listOf("🇩🇪", "Германия", "PRO"),
            listOf("🇫🇮", "Финляндия", "не в сети"),
        ), locationRows().map { it.texts() })
        // the online locations are probed at the stand-in's probe port
        TestSupport.await("probes") { MainActivity.getPings(a).keys == setOf("nl-ams", "de-fra") }

        // Tapping a locked location does not select it. It opens the plan picker with three plans
        // and leaves the account's location unset on the server.
        locationRows()[1].performClick()
        val plans = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.planList)
        assertEquals(3, plans.childCount)
        assertNull(server.account(token).location)

        // Auto needs no manual rights: it applies the automatic choice, the lock is not reported
        var applied: List<Any?>? = null
        var locked = false
        // Calls the builder directly with a catalog whose first argument is false, an empty
        // location list and nl-ams as the current selection. The two lambdas record what the sheet
        // reports back.
        LocationSheetBuilder.INSTANCE.showLocationSheet(
            a, CatalogLoader.Catalog(false, "Авто", null, emptyList(), emptyList()), "nl-ams", null,
            LinkedHashMap<String, Int>(), { l: Any?, p: Any? -> applied = listOf(l, p) }, { locked = true })
        locationRows()[0].performClick()
        // Auto passes null for both location and protocol to the apply callback.
        assertEquals(listOf(null, null), applied)
        assertFalse(locked)
    }

    @Test fun paidPickOpensProtocolsAndConnectSelectsOnTheServer() {
        val a = openScreen("paid_autopay")
        heading(a).performClick()
        TestSupport.await("fresh catalog") { locationRows().size == 4 }
        // For a paid account the online row shows a latency label and a chevron instead of the PRO
        // badge.
        assertEquals(listOf("🇩🇪", "Германия", "~55 мс", "›"), locationRows()[2].texts())
        locationRows()[2].performClick()

        // The location tap replaces the list with the protocol sheet, whose first text is a header
        // starting with the location name.
        val protocols = sheet()
        assertTrue(protocols.texts()[0].startsWith("Германия"))
        // Finds a clickable protocol row by title prefix, since a row's text may continue after
        // the protocol name.
        fun row(title: String) = protocols.kids().first { it.isClickable && it.texts().any { t -> t.startsWith(title) } }
        // The connect button is the last child of the protocol sheet.
        val connect = protocols.kids().last() as TextView
        // Germany has no Hysteria 2: the button stays disabled and a tap does nothing
        row("Hysteria 2").performClick()
        assertEquals("Этого протокола здесь нет", connect.text.toString())
        assertFalse(connect.isEnabled)
        connect.performClick()
        // Idles the main looper so that any work the disabled button might have posted would have
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(server.account(token).location)

        row("Shadowsocks 2022").performClick()
        assertTrue(connect.isEnabled)
        connect.performClick()
        // Connecting selects on the server, then the title changes to location and protocol.
        TestSupport.await("selection") { heading(a).text.toString() == "Германия · Shadowsocks 2022" }
        server.account(token).run { assertEquals("de-fra", location); assertEquals("ss2022", protocol) }
        // The stored config is fetched again for the new selection. The check looks for a string
        // that joins the location id and the protocol id.
        TestSupport.await("config for the selection") { AppPrefs.getConfig(ctx)!!.contains("proxy-de-fra-ss2022") }

        // Auto hands the choice back to the server
        heading(a).performClick()
        // Row 0 is the automatic entry.
        locationRows()[0].performClick()
        TestSupport.await("auto") { heading(a).text.toString() == auto }
        // Choosing auto clears both fields on the server.
        server.account(token).run { assertNull(location); assertNull(protocol) }
    }

    @Test fun probeGivesANumberForAListeningPortAndNullForAClosedOne() {
        val a = openScreen("trial")
        // Port 0 lets the OS pick a free port, and backlog 1 is enough for the one probe
        // connection. use closes the socket afterwards.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
            assertNotNull(MainActivity.probeHostLatency(a, "127.0.0.1", it.localPort))
        }
        // Binds and closes at once, leaving a port that almost surely refuses connections, so the
        // probe yields null.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }
        assertNull(MainActivity.probeHostLatency(a, "127.0.0.1", closed))
    }

    @Test fun countryFlags() {
        val b = LocationSheetBuilder.INSTANCE
        // Two-letter codes map to flags regardless of case.
        assertEquals("🇳🇱", b.countryFlag("NL"))
        assertEquals("🇩🇪", b.countryFlag("de"))
        // Empty, three-letter and non-letter codes all fall back to the white flag. The code is
        // the assertion message, so a failure names it.
        for (code in listOf("", "USA", "12")) assertEquals(code, "🏳", b.countryFlag(code))
    }

    @Test fun pingColourBands() {
        val a = openScreen("trial")
        val rtts = listOf(79, 80, 200, 201, null)
        // One online NL location per latency, with ids from l79 to lnull. The eighth argument
        // carries the latency, and null means no measurement.
        val locations = rtts.map { CatalogLoader.Location("l$it", "l$it", "NL", true, listOf("reality"), null, null, it, null) }
        LocationSheetBuilder.INSTANCE.showLocationSheet(
            a, CatalogLoader.Catalog(true, "Авто", null, locations, emptyList()), null, null,
            LinkedHashMap<String, Int>(), { _: Any?, _: Any? -> }, {})
        // Skips the automatic row. Child 2 of each location row is its latency label.
        val labels = locationRows().drop(1).map { (it as ViewGroup).getChildAt(2) as TextView }
        assertEquals(listOf("~79 мс", "~80 мс", "~200 мс", "~201 мс", "—"), labels.map { it.text.toString() })
        // Expected bands: 79 is good, 80 through 200 are accent, and 201 or no latency are
        // secondary. The pairs 79/80 and 200/201 pin each edge.
        val bands = listOf(R.color.ping_good, R.color.accent, R.color.accent, R.color.text_secondary, R.color.text_secondary)
        assertEquals(bands.map { ContextCompat.getColor(a, it) }, labels.map { it.currentTextColor })
    }
}

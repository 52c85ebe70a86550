/*
 * Drives DeviceLinkSheet in a Robolectric activity against ControlPlaneServer's device endpoints,
 * opening the sheet as owner or member and reading its views. Results land asynchronously, so
 * waitFor drains the main looper and sleeps in turns until the expected state appears. The tests
 * cover handing out an invite code and joining with it, the messages for bad codes and limits, an
 * owner removing a device, and a member unlinking to a fresh account, including when that fresh
 * provision fails.
 */
package app.ui

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.catalog.DeviceApi
import app.catalog.SubscriptionApi
import app.prefs.AppPrefs
import com.wellenex.app.R
import com.wellenex.app.TestSupport
import controlplane.ControlPlaneServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 9: the device link sheet against the stand-in server's device endpoints. */
@RunWith(RobolectricTestRunner::class)
class DeviceLinkSheetTest {

    private lateinit var server: ControlPlaneServer
    private lateinit var activity: AppCompatActivity
    /**
     * Set by the onLinked callback passed to the sheet; open clears it before each showing.
     */
    private var linked = false

    @Before fun setUp() {
        TestSupport.resetPrefs()
        server = ControlPlaneServer().start(0)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AppPrefs.setCpLastGoodHost(activity, server.url())
        AppPrefs.setCpFallbacksJson(activity, "[]")
    }

    @After fun tearDown() = server.stop()

    /** Stores [token] with its role and state as the app would, and opens the sheet. */
    private fun open(token: String, role: String? = null): Dialog {
        AppPrefs.setSubToken(activity, token)
        AppPrefs.setSubRole(activity, role)
        // The state is copied from the server so the sheet sees the account as it really is.
        AppPrefs.setSubState(activity, server.account(token).state)
        linked = false
        DeviceLinkSheet.showLinkSheet(activity, activity.lifecycleScope) { linked = true }
        // The sheet shows as a Dialog, so the latest dialog is the one just opened.
        return ShadowDialog.getLatestDialog()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling the main looper runs any UI work posted by finished requests before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Gives up after 10 seconds, naming what it waited for.
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.submit(code: String) {
        findViewById<EditText>(R.id.sheetCodeInput).setText(code)
        findViewById<View>(R.id.sheetCodeSubmit).performClick()
    }

    /** A paid account of another phone, and a code of it this device may join with. */
    private fun paidOwner(): Pair<String, String> {
        val owner = SubscriptionApi.provision("owner-phone", JSONObject()).subToken
        server.markPaid(owner)
        // The code is made through DeviceApi directly, so in these tests the sheet is only
        // exercised on the joining side.
        return owner to DeviceApi.createInviteCode(activity, owner)
    }

    @Test fun paidOwnerHandsOutACodeAndASecondDeviceJoinsWithIt() {
        val owner = SubscriptionApi.provision("owner-phone", JSONObject()).subToken
        server.markPaid(owner)
        val sheet = open(owner)
        waitFor("capacity") { sheet.text(R.id.sheetCapacity).isNotEmpty() }
        // A fresh paid owner uses one of three device slots.
        assertEquals("Вы можете добавить ещё 2 из 3 устройств", sheet.text(R.id.sheetCapacity))
        // The list stays hidden while there are no other devices.
        assertEquals(View.GONE, sheet.findViewById<LinearLayout>(R.id.sheetDevicesList).visibility)
        sheet.findViewById<View>(R.id.sheetGenerateBtn).performClick()
        waitFor("invite code") { sheet.text(R.id.sheetInviteCode).isNotEmpty() }
        val code = sheet.text(R.id.sheetInviteCode)
        assertTrue(code, code.matches(Regex("[A-Z0-9]{6}")))
        assertNotNull(sheet.findViewById<ImageView>(R.id.sheetQrImage).drawable)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.sheetQrContainer).visibility)

        val trial = SubscriptionApi.provision(AppPrefs.getDeviceId(activity), JSONObject()).subToken
        val second = open(trial)
        // The code is typed in lowercase with a dash in the middle, and the join must still
        // succeed.
        second.submit(code.take(3).lowercase() + "-" + code.drop(3).lowercase())
        waitFor("onLinked") { linked }
        val joined = AppPrefs.getSubToken(activity)!!
        // This device's token now belongs to the owner's account, its own trial account is gone,
        // and the owner has two unblocked devices.
        assertEquals(server.account(owner), server.account(joined))
        assertNull(server.account(trial))
        assertEquals(2, DeviceApi.listDevices(activity, owner).first.count { !it.blocked })
    }

    @Test fun wrongCodesGetTheirMessages() {
        val (owner, code) = paidOwner()
        val trial = SubscriptionApi.provision(AppPrefs.getDeviceId(activity), JSONObject()).subToken
        // A trial account cannot create codes.
        assertThrows(DeviceApi.SubscriptionInactiveException::class.java) { DeviceApi.createInviteCode(activity, trial) }
        val sheet = open(trial)
        // Only five letters and digits once the dash is dropped, so the sheet rejects it before
        // any request.
        sheet.submit("AB-12C")
        assertEquals("Нужно шесть символов", sheet.text(R.id.sheetInputStatus))
        assertTrue(sheet.findViewById<View>(R.id.sheetCodeSubmit).isEnabled) // no request started

        sheet.submit("ZZZ-999")
        waitFor("not found") { sheet.text(R.id.sheetInputStatus) == "Код не подошёл или уже истёк — попросите новый" }

        // Lowering the owner's limit to 1 makes the valid code fail on the device limit.
        server.account(owner).deviceLimit = 1
        sheet.submit(code)
        waitFor("limit") { sheet.text(R.id.sheetInputStatus) == "Достигнут лимит устройств (1)" }
        assertFalse(linked)
    }

    @Test fun ownerRemovesADeviceAndTheListReloads() {
        val (owner, code) = paidOwner()
        // Joining as this device before opening gives the owner one other device in the list.
        DeviceApi.joinByCode(activity, code)
        val sheet = open(owner)
        waitFor("device row") { sheet.findViewById<LinearLayout>(R.id.sheetDevicesList).childCount == 1 }
        assertEquals("Вы можете добавить ещё 1 из 3 устройств", sheet.text(R.id.sheetCapacity))
        // Removal blocks the device rather than dropping its row. The row stays, loses its remove
        // button, and frees a slot.
        sheet.findViewById<View>(R.id.deviceRemoveBtn).performClick()
        waitFor("blocked row") { sheet.text(R.id.deviceAddedAt) == "Удалено — доступ отключён" }
        assertEquals("Устройство удалено — доступ там отключён", sheet.text(R.id.sheetInputStatus))
        assertEquals("Вы можете добавить ещё 2 из 3 устройств", sheet.text(R.id.sheetCapacity))
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.deviceRemoveBtn).visibility)
    }

    @Test fun memberUnlinksToAFreshAccount() {
        val (owner, code) = paidOwner()
        val member = DeviceApi.joinByCode(activity, code)
        // A member cannot create codes either.
        assertThrows(DeviceApi.NotOwnerException::class.java) { DeviceApi.createInviteCode(activity, member) }
        val sheet = open(member, "member")
        // The unlink button is shown for the member role.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.sheetUnlinkBtn).visibility)
        sheet.findViewById<View>(R.id.sheetUnlinkBtn).performClick()
        waitFor("onLinked") { linked }
        val fresh = AppPrefs.getSubToken(activity)!!
        // Unlinking detaches the member token, provisions a new trial account for this device, and
        // clears the stored role.
        assertNotEquals(server.account(owner), server.account(fresh))
        assertEquals("trial", server.account(fresh).state)
        assertNull(server.account(member))
        assertNull(AppPrefs.getSubRole(activity))
    }

    @Test fun unlinkWhoseFreshProvisionFailsDropsTheDetachedTokenAndStaysOpen() {
        val (_, code) = paidOwner()
        val member = DeviceApi.joinByCode(activity, code)
        val sheet = open(member, "member")
        // With provision refused, the member token is already detached. The stored token is
        // cleared and the sheet stays open with an error.
        server.refuseProvision = true
        sheet.findViewById<View>(R.id.sheetUnlinkBtn).performClick()
        waitFor("error") { sheet.text(R.id.sheetInputStatus) == "Не удалось связаться с сервером" }
        assertNull(server.account(member))
        assertNull(AppPrefs.getSubToken(activity))
        assertTrue(sheet.isShowing)
        assertFalse(linked)
    }
}

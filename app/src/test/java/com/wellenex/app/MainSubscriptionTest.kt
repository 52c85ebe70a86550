/*
 * Checks the main screen's expired block as the account state on the local server changes. The
 * block stays hidden in trial and appears once the status sync sees a failed charge or an expired
 * account. Tapping the block opens the plan picker, and choosing a plan opens the payment page
 * through a view intent. Every server-side change is followed by pause and resume and then settle,
 * so the checks run only after the resumed screen has finished its sync.
 */
package com.wellenex.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.prefs.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 7: the subscription on the main screen (expired block, plans, payment page, restore). */
@RunWith(RobolectricTestRunner::class)
class MainSubscriptionTest : MainScreenFixture() {

    private fun block(a: MainActivity) = MainActivity.getBinding(a).expiredBlock

    /** Taps the expired block and returns the rows of the plan picker it opens. */
    private fun plans(a: MainActivity): ViewGroup {
        block(a).performClick()
        // The picker is the latest dialog, and planList holds one row per plan.
        return ShadowDialog.getLatestDialog().findViewById(R.id.planList)
    }

    @Test fun expiredBlockFollowsTheStatusAfterProvisioningAndOnResume() {
        val c = open("trial")
        assertEquals(View.GONE, block(c.get()).visibility)
        server.setState(token, "charge_failed")
        // Resuming starts a status sync. settle waits until that work ends before visibility is
        // checked.
        c.pause().resume()
        settle(c.get())
        assertEquals(View.VISIBLE, block(c.get()).visibility)
    }

    @Test fun expiredBlockPaysOnThePageAndComingBackRestores() {
        val c = open("expired")
        val a = c.get()
        assertEquals(View.VISIBLE, block(a).visibility)
        val list = plans(a)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.planTitle).text.toString() }
        assertEquals(listOf("1 месяц", "3 месяца", "12 месяцев"), titles)
        list.getChildAt(0).performClick()
        TestSupport.await("payment page") { shadowOf(a).peekNextStartedActivity() != null }
        val page = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString, page.dataString!!.startsWith("https://pay.wellenex.example/checkout/pay_"))
        // Opening the page leaves the account expired; only markPaid changes it here.
        assertEquals("expired", server.account(token).state)

        // paid on the page; back in the app the block goes and the config is fetched again
        server.markPaid(token)
        // A stale config shows that the resume fetches a fresh one once the account is paid.
        AppPrefs.setConfig(ctx, "stale")
        c.pause().resume()
        settle(a)
        assertEquals(View.GONE, block(a).visibility)
        assertTrue(AppPrefs.getConfig(ctx)!!.contains("\"outbounds\""))
    }

    @Test fun failedPaymentShowsAToast() {
        val a = open("expired").get()
        val list = plans(a)
        // Stopping the server before the tap makes the payment request fail.
        server.stop()
        list.getChildAt(0).performClick()
        TestSupport.await("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не удалось создать платёж", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}

/*
 * Opens SettingsActivity against a local control-plane server whose account is provisioned in
 * setUp. It checks the status card, the action button with its picker and payment flows, the
 * reload confirmation, the ID and referral rows, the external pages and the status polling. The
 * account helper sets the account's state and expiry directly under the server's lock, and then a
 * new activity is opened or the open one reloads. Network calls finish off the main thread, so
 * until idles the main looper in a loop and polls a condition. Each opened activity is kept so
 * tearDown can destroy it.
 */
package com.wellenex.app

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.catalog.SubscriptionApi
import app.prefs.AppPrefs
import com.google.android.material.bottomsheet.BottomSheetDialog
import controlplane.ControlPlaneServer
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

/** Issue 8: the settings screen against the stand-in control-plane server. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ControlPlaneServer
    private lateinit var token: String
    /**
     * Numeric account id from provisioning. The ID row shows it zero-padded to four digits.
     */
    private var id = 0L
    /**
     * Some tests open several activities, and all of them are destroyed in tearDown.
     */
    private val opened = ArrayList<ActivityController<SettingsActivity>>()

    /** 15 March 2031, noon UTC: the same day in any time zone. */
    private val paidUntil = Instant.parse("2031-03-15T12:00:00Z").epochSecond

    @Before fun setUp() {
        TestSupport.resetPrefs()
        server = ControlPlaneServer().start(0)
        AppPrefs.setCpLastGoodHost(ctx, server.url())
        // Provisions through the app's own API, so the token and id match a server account.
        val p = SubscriptionApi.provision(AppPrefs.getDeviceId(ctx), JSONObject())
        token = p.subToken; id = p.id
        AppPrefs.setSubToken(ctx, token)
    }

    @After fun tearDown() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    /**
     * Changes the account while holding the server's monitor, so the change does not interleave
     * with other code synchronized on the server.
     */
    private fun account(state: String, expiresAt: Long = paidUntil) = synchronized(server) {
        server.account(token).apply { this.state = state; this.expiresAt = expiresAt }
    }

    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().also { opened.add(it) }.get()

    /** Idles the main looper until [cond] holds (network runs on Dispatchers.IO); false after 10 s. */
    private fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        // cond is checked after each idle, so a condition that already holds returns true at once.
        // On timeout this returns false instead of throwing, which lets callers assert either
        // outcome.
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    private fun SettingsActivity.view(id: Int): View = findViewById(id)
    private fun SettingsActivity.text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * until only waits. The assertions after it turn a timeout into a failure that shows the
     * actual title and subtitle.
     */
    private fun SettingsActivity.shows(title: String, sub: String = "") =
        until { text(R.id.statusTitle) == title && text(R.id.statusSub) == sub }.also {
            assertEquals(title, text(R.id.statusTitle)); assertEquals(sub, text(R.id.statusSub))
        }

    /**
     * Null both when no dialog was ever shown and when the latest one was dismissed.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun pickerTitles(d: Dialog) = d.findViewById<LinearLayout>(R.id.planList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.planTitle).text.toString() }
    }
    /**
     * Throws NoSuchElementException if no row carries that title.
     */
    private fun pick(d: Dialog, title: String) = d.findViewById<LinearLayout>(R.id.planList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.planTitle).text.toString() == title }.performClick()
    }
    /**
     * Waits for a started activity, then consumes it through nextStartedActivity, so the next call
     * sees the one after it.
     */
    private fun SettingsActivity.opensPage(prefix: String): String {
        until { shadowOf(this).peekNextStartedActivity() != null }
        val i = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i?.action)
        // i?.action lets a missing intent fail the assertion above, while dataString!! still
        // requires a URL.
        val url = i.dataString!!
        assertTrue(url, url.startsWith(prefix))
        return url
    }
    /**
     * Null when nothing has been copied yet.
     */
    private fun clip() = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    @Test fun statusCardShowsTitleSubtitleColourAndButtonPerState() {
        val now = Instant.now().epochSecond
        val pay = "Оплатить подписку"
        class Case(val state: String, val expiry: Long, val title: String, val sub: String, val colour: Int, val button: String?)
        // Trial expiries are whole days minus ten minutes, so the day count must round up: 86 400
        // − 600 seconds shows 1 day. The counts 1, 3, 12 and 21 cover the three Russian plural
        // forms, and 21 takes the same form as 1.
        val cases = listOf(
            Case("trial", now + 86_400 - 600, "Пробный период", "осталось 1 день", R.color.status_trial, pay),
            Case("trial", now + 3 * 86_400 - 600, "Пробный период", "осталось 3 дня", R.color.status_trial, pay),
            Case("trial", now + 12 * 86_400 - 600, "Пробный период", "осталось 12 дней", R.color.status_trial, pay),
            Case("trial", now + 21 * 86_400 - 600, "Пробный период", "осталось 21 день", R.color.status_trial, pay),
            Case("paid_autopay", paidUntil, "Активна до 15.03.2031", "продлим автоматически", R.color.status_active, "Отменить подписку"),
            Case("paid_cancelled", paidUntil, "Оплачено до 15.03.2031", "Продлить или сменить тариф", R.color.status_active, null),
            Case("granted", paidUntil, "Активна до 15.03.2031", "", R.color.status_active, null),
            Case("charge_failed", paidUntil, "Списание не прошло", "оплатите, иначе VPN отключится 15 марта", R.color.status_failed, "Оплатить другой картой"),
            Case("expired", paidUntil, "Подписка закончилась", "для продолжения работы оплатите подписку", R.color.status_expired, pay),
        )
        // Each case changes the account first and then opens a fresh activity, so the state is
        // read on start.
        for (c in cases) {
            val state = c.state; val sub = c.sub; val button = c.button
            account(state, c.expiry)
            val a = open()
            a.shows(c.title, sub)
            /**
             * The card background is a GradientDrawable, and the default of its fill colour list
             * is what gets compared.
             */
            val card = (a.view(R.id.statusCard).background as GradientDrawable).color!!.defaultColor
            assertEquals(state, ContextCompat.getColor(ctx, c.colour), card)
            assertEquals(state, if (sub.isEmpty()) View.GONE else View.VISIBLE, a.view(R.id.statusSub).visibility)
            /**
             * Only paid_cancelled shows its subtitle in the accent colour.
             */
            val subColour = if (state == "paid_cancelled") R.color.accent else R.color.text_secondary
            assertEquals(state, ContextCompat.getColor(ctx, subColour), (a.view(R.id.statusSub) as TextView).currentTextColor)
            assertEquals(state, if (button == null) View.GONE else View.VISIBLE, a.view(R.id.actionBtn).visibility)
            if (button != null) assertEquals(button, a.text(R.id.actionBtn))
        }
    }

    @Test fun actionButtonCancelsRestoresOrPays() {
        // paid_autopay: cancel autopay, then the reloaded status
        account("paid_autopay")
        var a = open()
        a.shows("Активна до 15.03.2031", "продлим автоматически")
        // The cancel is applied on the server, and the status reloads into the cancelled form.
        a.view(R.id.actionBtn).performClick()
        a.shows("Оплачено до 15.03.2031", "Продлить или сменить тариф")
        assertEquals("paid_cancelled", server.account(token).state)

        // paid_cancelled: restore autopay, then the reloaded status
        a.view(R.id.actionBtn).performClick()
        a.shows("Активна до 15.03.2031", "продлим автоматически")
        assertEquals("paid_autopay", server.account(token).state)

        // paid_cancelled whose restore fails (the server has moved on): the plan picker instead
        account("paid_cancelled")
        a = open()
        a.shows("Оплачено до 15.03.2031", "Продлить или сменить тариф")
        // The account moves to expired after the screen showed paid_cancelled, so the restore
        // fails and the picker opens instead.
        account("expired")
        a.view(R.id.actionBtn).performClick()
        assertTrue(until { latestDialog() is BottomSheetDialog })
        latestDialog()!!.dismiss()

        // expired, charge_failed, trial: plan picker -> createPayment -> the payment page
        for ((state, title) in listOf("expired" to "Подписка закончилась", "charge_failed" to "Списание не прошло", "trial" to "Пробный период")) {
            account(state)
            a = open()
            until { a.text(R.id.statusTitle) == title }
            a.view(R.id.actionBtn).performClick()
            assertTrue(state, until { latestDialog() is BottomSheetDialog })
            val sheet = latestDialog()!!
            assertEquals(listOf("1 месяц", "3 месяца", "12 месяцев"), pickerTitles(sheet))
            pick(sheet, "3 месяца")
            // Choosing a plan dismisses the sheet before the page opens.
            assertFalse(sheet.isShowing)
            a.opensPage("https://pay.wellenex.example/checkout/pay_")
        }
    }

    @Test fun rejectedPlanReloadsThePlansWithAToast() {
        val a = open()
        // A freshly provisioned account is in trial with 7 days left.
        a.shows("Пробный период", "осталось 7 дней")
        // the server drops the yearly plan while the screen still offers it -> 400 on create
        val data = ControlPlaneServer::class.java.getDeclaredField("data").apply { isAccessible = true }
        synchronized(server) { (data.get(server) as JSONObject).getJSONArray("plans").remove(2) }
        a.view(R.id.actionBtn).performClick()
        assertTrue(until { latestDialog() is BottomSheetDialog })
        pick(latestDialog()!!, "12 месяцев")
        assertTrue(until { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Тарифы обновились — выберите заново", ShadowToast.getTextOfLatestToast())
        // No page opens after the rejection.
        assertNull(shadowOf(a).nextStartedActivity)
        // the reloaded plans no longer offer it
        val reloaded = until(3_000) {
            a.view(R.id.changePlan).performClick()
            val d = latestDialog()
            val titles = d?.let { pickerTitles(it) }
            d?.dismiss()
            titles == listOf("1 месяц", "3 месяца")
        }
        assertTrue(reloaded)
    }

    @Test fun changePlanMoreMenuAndReloadWithConfirm() {
        val a = open()
        a.shows("Пробный период", "осталось 7 дней")
        assertEquals(View.VISIBLE, a.view(R.id.plansRow).visibility)
        // Both change-plan and the more menu open the same three-plan picker.
        for (entry in listOf(R.id.changePlan, R.id.moreMenu)) {
            a.view(entry).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = latestDialog()
            assertTrue(sheet is BottomSheetDialog)
            assertEquals(3, pickerTitles(sheet!!).size)
            sheet.dismiss()
        }

        // The server changes before the reload, so a confirmed reload has a new status to show.
        account("expired")
        a.view(R.id.reloadBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = latestDialog() as AlertDialog
        // nothing happens before the user agrees
        assertFalse(until(300) { a.text(R.id.statusTitle) != "Пробный период" })
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.shows("Подписка закончилась", "для продолжения работы оплатите подписку")
    }

    @Test fun userIdReferralLinkUpdateAndLegalRows() {
        // no id yet (the server does not know the token): "—" and nothing copied
        AppPrefs.setSubToken(ctx, "unknown")
        var a = open()
        // Gives the failed lookup half a second, since no UI change marks its end.
        until(500) { false }
        assertEquals("Ваш ID: —", a.text(R.id.userId))
        // While the id is unknown, tapping the ID row copies nothing and shows no toast.
        a.view(R.id.userId1).performClick()
        assertNull(clip())
        assertNull(ShadowToast.getTextOfLatestToast())

        AppPrefs.setSubToken(ctx, token)
        a = open()
        assertTrue(until { a.text(R.id.userId) == "Ваш ID: " + "%04d".format(id) })
        a.view(R.id.userId1).performClick()
        assertEquals("%04d".format(id), clip())
        assertEquals("ID скопирован", ShadowToast.getTextOfLatestToast())

        assertEquals(View.VISIBLE, a.view(R.id.referralCard).visibility)
        assertEquals(View.VISIBLE, a.view(R.id.inviteTelegram).visibility)
        a.view(R.id.inviteTelegram).performClick()
        // The invite row copies a referral link that ends in the account id.
        assertEquals("https://wellenex.example/r/$id", clip())
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast())

        a.view(R.id.updateBtn).performClick()
        // With no update URL stored, the button opens the default update page with build and
        // platform parameters.
        assertEquals("https://bot.acme.example/update?build=104&p=android", a.opensPage("https://bot.acme.example/update"))
        AppPrefs.setUpdateUrl(ctx, "https://wellenex.example/download/android?ch=beta")
        a.view(R.id.updateBtn).performClick()
        // A stored URL that already has a query gets the parameters appended with an ampersand.
        assertEquals("https://wellenex.example/download/android?ch=beta&build=104&p=android", a.opensPage("https://wellenex.example/"))

        for ((row, url) in listOf(R.id.privacyRow to "https://acme.example/privacy",
                R.id.termsRow to "https://acme.example/terms", R.id.supportRow to "https://t.me/acme_support")) {
            // Each legal or support row opens exactly its own page.
            a.view(row).performClick()
            assertEquals(url, a.opensPage(url))
        }

        a.view(R.id.closeBtn).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun statusIsPolledEveryThirtySeconds() {
        val a = open()
        a.shows("Пробный период", "осталось 7 дней")
        val looper = shadowOf(Looper.getMainLooper())
        account("expired")
        // idleFor advances the looper's fake clock. At 29 s the poll has not fired, so the old
        // title stays.
        looper.idleFor(Duration.ofSeconds(29))
        assertFalse(until(300) { a.text(R.id.statusTitle) != "Пробный период" })
        // One more second reaches 30 s, and the poll reloads the status.
        looper.idleFor(Duration.ofSeconds(1))
        a.shows("Подписка закончилась", "для продолжения работы оплатите подписку")
        account("paid_autopay")
        // The next poll fires 30 s after the previous one, so the timer repeats rather than firing
        // once.
        looper.idleFor(Duration.ofSeconds(30))
        a.shows("Активна до 15.03.2031", "продлим автоматически")
    }
}

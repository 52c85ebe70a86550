/*
 * Shows a settings screen whose subscription card, action button and plan controls are driven by a
 * state string stored in AppPrefs. onCreate wires the fixed rows, then starts a loop that calls
 * refreshAccount every 30 seconds. refreshAccount fetches the status off the main thread, writes
 * it into AppPrefs and Subscriptions, caches the plan list and calls bindStatus to redraw from the
 * stored values. Taps are routed by state either to cancelling or restoring autopay or to the plan
 * picker, whose choice leads to purchasePlan opening a payment page. Network errors are swallowed
 * by runCatching, so a failed fetch leaves the last stored state on screen.
 */
package com.wellenex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.catalog.SubscriptionApi
import databinding.SettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.prefs.AppPrefs
import ui.ConfirmDialog
import app.ui.PlanPickerDialog
import util.Subscriptions
import java.util.Date

/** Full-screen settings: subscription status + plan management, referral invite, version/update, legal. */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method runs; every view access goes through it.
     */
    private lateinit var binding: SettingsBinding

    /**
     * Last non-empty plan list from the server. refreshAccount only replaces it with a non-empty
     * list, so an empty reply keeps the old one. While it is empty, the plans row stays hidden and
     * both plan-picker taps do nothing.
     */
    private var plans: List<SubscriptionApi.Plan> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.closeBtn.setOnClickListener { finish() }

        binding.appVersion.text = "Версия 1.1.0"
        binding.userId1.setOnClickListener { copyUserId() }
        binding.privacyRow.setOnClickListener { openUrl("https://acme.example/privacy") }
        binding.termsRow.setOnClickListener { openUrl("https://acme.example/terms") }
        binding.supportRow.setOnClickListener { openUrl("https://t.me/acme_support") }

        // Renders from stored prefs right away, so cached state is visible before the first
        // network reply arrives.
        bindStatus()
        setupUpdateButton()

        // poll the account status every 30 s while the screen is alive
        lifecycleScope.launch {
            // isActive turns false when lifecycleScope is cancelled on destroy. The first refresh
            // runs immediately, then one runs after each 30 000 ms delay.
            while (isActive) {
                refreshAccount()
                delay(30_000)
            }
        }
    }

    private fun bindStatus() {
        setupUpdateButton()
        // Zero-padded user ID.
        binding.userId.text = "Ваш ID: " + formatUserId()
        // This state string picks the card colour, texts and action button below. Null or unknown
        // values fall through to the neutral colour, a dash title and no button.
        val state = AppPrefs.getState(this)
        val expiresSec = AppPrefs.getExpiresAt(this)
        // The stored value is in seconds and Date takes milliseconds, so 86_400 becomes
        // 86_400_000. Zero or less means no known expiry, and each title then uses its dateless
        // fallback.
        val expires = if (expiresSec > 0) Date(expiresSec * 1000) else null
        val daysLeft = AppPrefs.getDaysLeft(this)

        // colored status card
        val statusColorRes = when (state) {
            "charge_failed" -> R.color.status_failed
            "expired" -> R.color.status_expired
            "trial" -> R.color.status_trial
            "granted",
            "paid_cancelled",
            "paid_autopay" -> R.color.status_active
            else -> R.color.status_neutral
        }
        (binding.statusCard.background as? android.graphics.drawable.GradientDrawable)
            ?.setColor(androidx.core.content.ContextCompat.getColor(this, statusColorRes))

        val title: String
        val subtitle: String?
        when (state) {
            "paid_autopay" -> {
                title = expires?.let { "Активна до ${Subscriptions.formatDate(it)}" } ?: "Подписка активна"
                subtitle = "продлим автоматически"
            }
            "paid_cancelled" -> {
                title = expires?.let { "Оплачено до ${Subscriptions.formatDate(it)}" } ?: "Подписка активна"
                subtitle = "Продлить или сменить тариф"
            }
            "granted" -> {
                title = expires?.let { "Активна до ${Subscriptions.formatDate(it)}" } ?: "Подписка активна"
                subtitle = null
            }
            "trial" -> {
                title = "Пробный период"
                // A negative daysLeft hides the subtitle. For 21 days, pluralDays gets mod100 21
                // and a last digit of 1, so it returns the singular form.
                subtitle = if (daysLeft >= 0) "осталось ${daysLeft} ${pluralDays(daysLeft)}" else null
            }
            "charge_failed" -> {
                // Stays empty when there is no expiry, so the subtitle then ends without a day.
                val d = expires?.let { " ${Subscriptions.formatDay(it)}" } ?: ""
                title = "Списание не прошло"
                subtitle = "оплатите, иначе VPN отключится$d"
            }
            "expired" -> {
                title = "Подписка закончилась"
                subtitle = "для продолжения работы оплатите подписку"
            }
            else -> { title = "—"; subtitle = null }
        }

        binding.statusTitle.text = title
        binding.statusSub.text = subtitle ?: ""
        // A null subtitle removes the row instead of leaving an empty gap.
        binding.statusSub.visibility = if (subtitle == null) View.GONE else View.VISIBLE
        // Only paid_cancelled gets the accent colour, which marks its renew prompt as actionable.
        binding.statusSub.setTextColor(
            androidx.core.content.ContextCompat.getColor(
                this,
                if (state == "paid_cancelled") R.color.accent else R.color.text_secondary
            )
        )

        // action button: pay or cancel, depending on the state
        val actionText: String? = when (state) {
            "paid_autopay" -> "Отменить подписку" // automatic payments
            "expired" -> "Оплатить подписку"
            "charge_failed" -> "Оплатить другой картой"
            "trial" -> "Оплатить подписку"
            else -> null // granted/paid_cancelled: no action button
        }
        binding.actionBtn.text = actionText ?: ""
        binding.actionBtn.visibility = if (actionText == null) View.GONE else View.VISIBLE
        // The lambda captures the state as it was at bind time. Because bindStatus runs again
        // after every refresh, the listener is replaced with the current state.
        binding.actionBtn.setOnClickListener { onActionClick(state, it) }
        // The row appears only after some refresh has delivered plans.
        binding.plansRow.visibility = if (plans.isEmpty()) View.GONE else View.VISIBLE
        binding.changePlan.setOnClickListener { onChangePlanClick(state, it) }

        binding.moreMenu.setOnClickListener { onManagePlanClick(state, it) }
        // The reload runs only after ConfirmDialog invokes its callback.
        binding.reloadBtn.setOnClickListener { ConfirmDialog.show(this, lifecycleScope) { launchRefresh() } }

        // rows not used on this screen
        binding.referralRow.visibility = View.GONE
        // These rows are hidden on every bind. The referral card itself is shown or hidden
        // separately by showReferral.
        binding.referralHint.visibility = View.GONE
        binding.referralDivider.visibility = View.GONE
    }

    private fun onActionClick(state: String?, v: View) = runStateAction(state)

    /**
     * Behaves the same as onManagePlanClick; both are no-ops until plans are loaded.
     */
    private fun onChangePlanClick(state: String?, v: View) { if (plans.isNotEmpty()) showPlanPicker(state) }

    private fun onManagePlanClick(state: String?, v: View) { if (plans.isNotEmpty()) showPlanPicker(state) }

    private fun showPlanPicker(state: String?) {
        // The callback receives the chosen plan and a new-card flag. The purchase is abandoned
        // silently when no subscription token is stored.
        PlanPickerDialog.instance.showPlanPicker(this, plans, false) { plan, newCard ->
            val token = AppPrefs.getSubToken(this@SettingsActivity) ?: return@showPlanPicker
            lifecycleScope.launch {
                purchasePlan(token, plan.key, newCard)
            }
        }
    }

    /** Runs the action that belongs to the current subscription state. */
    private fun runStateAction(currentState: String?) {
        // Without a stored token the action does nothing.
        val token = AppPrefs.getSubToken(this) ?: return
        lifecycleScope.launch {
            // States with no branch, such as granted, do nothing, which matches the hidden action
            // button.
            when (currentState) {
                "paid_autopay" -> {
                    // Turn off auto-renewal, then reload the status.
                    withContext(Dispatchers.IO) { runCatching { SubscriptionApi.cancelAutopay(token) } }
                    // Runs even if cancelling failed, because the runCatching result is discarded;
                    // the redraw then shows whatever the server reports.
                    refreshAccount()
                }
                "paid_cancelled" -> {
                    // Re-enable auto-renewal; if that fails, offer the plans instead.
                    val ok = withContext(Dispatchers.IO) {
                        runCatching { SubscriptionApi.restoreAutopay(token) }.isSuccess
                    }
                    // If restoring autopay fails, the user is sent to choose and pay for a plan
                    // instead.
                    if (ok) refreshAccount() else showPlanPicker(currentState)
                }
                "expired", "charge_failed", "trial" ->
                    showPlanPicker(currentState)
            }
        }
    }

    /** Reloads the account status from the server and re-renders the screen. */
    private suspend fun refreshAccount() {
        val token = AppPrefs.getSubToken(this) ?: return
        val status = withContext(Dispatchers.IO) {
            // Any exception becomes null, and the elvis return then leaves the prefs and screen
            // unchanged.
            runCatching { SubscriptionApi.fetchStatus(token, AppPrefs.getDeviceId(this@SettingsActivity)) }.getOrNull()
        } ?: return
        // Track the record id so the user can share it for support/referrals.
        if (status.appId > 0) AppPrefs.setId(this, status.appId)
        // An empty list from the server keeps the previously cached plans.
        if (status.plans.isNotEmpty()) plans = status.plans
        // whether recurring payments are available
        AppPrefs.setRecurringAvailable(this, status.recurring)
        // Stores the state, expiry and price fields that bindStatus reads back on its next run.
        AppPrefs.updateSubscription(
            this, status.state, status.expiresAt, status.daysLeft,
            status.priceMonth, status.currency, status.telegramLinked
        )
        showReferral(status.referral)
        val referral = status.referral
        // Takes the registered value from the referral when one is present; otherwise it keeps the
        // last stored bonus.
        val bonus = if (referral != null) referral.registered else AppPrefs.getLastBonus(this)
        // Price and currency are read back from AppPrefs, which were written just above.
        Subscriptions.save(
            this, status.state, status.expiresAt, AppPrefs.getPriceMonth(this),
            AppPrefs.getCurrency(this), registered = bonus
        )
        // Must come after the writes above, because bindStatus renders only from stored values.
        bindStatus()
    }

    /** Show the referral invite link. */
    private fun showReferral(r: SubscriptionApi.Referral?) {
        if (r == null) { binding.referralCard.visibility = View.GONE; binding.referralTitle.visibility = View.GONE; return }
        binding.referralCard.visibility = View.VISIBLE
        binding.referralTitle.visibility = View.VISIBLE

        // Prefer the links from the backend; fall back to ref_<recordId>
        val rid = AppPrefs.getId(this)
        // Tries webLink, then link, then a link built from the stored record id, treating blank
        // strings as missing. If all are missing and rid is 0 or less, the result is null and
        // bindInviteLink hides the row.
        val displayUrl = r.webLink?.takeIf { !it.isBlank() }
            ?: r.link?.takeIf { !it.isBlank() }
            ?: if (rid > 0) "https://t.me/acme_vpn_bot?start=ref_$rid" else null

        bindInviteLink(binding.inviteTelegram, displayUrl)
        binding.refSubtitle.visibility = View.GONE
    }

    /** Update page link with the build number and platform. */
    private fun updateUrl(): String {
        val base = AppPrefs.getUpdateUrl(this)
            ?: "https://bot.acme.example/update"
        // buildUpon keeps any query already on the base URL and appends encoded build and p
        // parameters after it.
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("build", "104")
            .appendQueryParameter("p", "android").build().toString()
    }

    /** Update row: a single "Проверить обновление" button that opens the update page. */
    private fun setupUpdateButton() {
        binding.updateVersionValue.text = "1.1.0 (104)"
        binding.updateIcon.visibility = View.GONE
        binding.updateNote.visibility = View.GONE
            binding.updateBtn.text = "Проверить обновление"
            binding.updateBtn.setBackgroundResource(android.R.color.transparent)
            binding.updateBtn.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent))
            binding.updateVersionTitle.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text_secondary))
        // Enabled on every call, so the button is always tappable whatever state a previous bind
        // left.
        binding.updateBtn.isEnabled = true
        binding.updateBtn.setOnClickListener { onUpdateClick(it) }
    }

    private fun onUpdateClick(v: View) {
        openUrl(updateUrl())
    }

    /** Shows the invite row; tapping it copies the link. */
    private fun bindInviteLink(view: TextView, url: String?) {
        // Hidden when there is no usable link; copyInviteLink also returns early on null.
        view.visibility = if (!url.isNullOrBlank()) View.VISIBLE else View.GONE
        view.text = "Ссылка для приглашения"
        view.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.accent))
        view.setOnClickListener { copyInviteLink(url, it) }
    }

    private fun copyInviteLink(url: String?, v: View) {
        url ?: return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Acme invite", url))
        Toast.makeText(this, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
    }

    /** Copy the user's stable ID (zero-padded) — what they give for support/referrals. */
    private fun copyUserId() {
        // Before the server has sent a record id there is nothing to copy.
        if (AppPrefs.getId(this) <= 0) return
        val text = formatUserId()
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Acme ID", text))
        Toast.makeText(this, "ID скопирован", Toast.LENGTH_SHORT).show()
    }

    private fun formatUserId(): String {
        val rid = AppPrefs.getId(this)
        // %04d pads to at least four digits: 42 becomes 0042, while 12345 stays unchanged.
        return if (rid > 0) String.format("%04d", rid) else "—"
    }

    /**
     * Used for the legal, support, update and payment links alike.
     */
    private fun openUrl(url: String) {
        // never crash the UI if no browser/handler is available
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /** Create a payment for [planKey] and open its page. */
    private suspend fun purchasePlan(token: String, planKey: String, newCard: Boolean) {
        val result = withContext(Dispatchers.IO) {
            runCatching { SubscriptionApi.createPayment(token, planKey, newCard) }
        }
        // On success the payment page opens. A null payment result opens nothing.
        val error = result.exceptionOrNull()
        if (error == null) {
            result.getOrNull()?.let { openUrl(it.paymentUrl) }
            return
        }
        // A bad-request reply is treated as a stale plan list, so plans are reloaded for the user
        // to choose again; other errors only show a toast.
        if (error is SubscriptionApi.BadRequestException) {
            Toast.makeText(this, "Тарифы обновились — выберите заново", Toast.LENGTH_SHORT).show()
            refreshAccount()
        } else {
            Toast.makeText(this, "Не удалось создать платёж", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts the refresh from the non-suspending dialog callback.
     */
    private fun launchRefresh() {
        lifecycleScope.launch {
            refreshAccount()
        }
    }

    private fun pluralDays(n: Int): String {
        // Russian day plurals: 11–14 always take the many form. Otherwise the last digit decides:
        // 1 gives the singular, 2–4 the few form, the rest the many form. So 1, 3, 12, 25 and 111
        // give singular, few, many, many and many.
        val mod100 = n % 100
        if (mod100 in 11..14) return "дней"
        return when (n % 10) {
            1 -> "день"
            2, 3, 4 -> "дня"
            else -> "дней"
        }
    }
}

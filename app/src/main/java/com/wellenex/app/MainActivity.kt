/*
 * Drives the launcher screen. After privacy consent it provisions the device or refreshes its
 * config on the IO dispatcher, then mirrors the server's subscription status into AppPrefs and the
 * screen. It also lets the user pick a location, pay for a plan, and start or stop TunnelService.
 * ConnectionState's status and last error are combined into one flow that is collected for the
 * activity's lifetime, and applyState redraws the status text, button and uptime ticker from them.
 * The companion's accessors expose private fields and methods to code outside the class.
 */
package com.wellenex.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import app.catalog.CatalogLoader
import app.catalog.SubscriptionApi
import app.prefs.AppPrefs
import app.ui.PlanPickerDialog
import app.ui.PrivacyConsentDialog
import com.wellenex.app.bg.ConnectionState
import com.wellenex.app.bg.NotificationChannelFactory
import com.wellenex.app.bg.SokolTelemetry
import com.wellenex.app.bg.TunnelService
import com.wellenex.app.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

/** The launcher screen: consent, provisioning, connect, location and subscription. */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Created on first use and given the application context, so it holds no reference to this
     * activity.
     */
    private val telemetry by lazy { SokolTelemetry(applicationContext) }

    /**
     * Starts as the cached catalog read in onCreate and is replaced by each non-null fetch in
     * openLocationSheet. It stays null until one of them yields a catalog.
     */
    private var catalog: CatalogLoader.Catalog? = null
    /**
     * Latency in milliseconds per location id. This same map instance is handed to the location
     * sheet and exposed through getPings, so writes made through either are seen by the other.
     */
    private val pings = LinkedHashMap<String, Int>()
    /**
     * Handle of the sheet last opened, kept so the background catalog fetch can push fresh pings
     * into it.
     */
    private var locationSheet: LocationSheetBuilder.SheetHandle? = null
    /**
     * The server's current location and protocol choice. Its ids preselect the location sheet, and
     * its label titles the screen.
     */
    private var selection: CatalogLoader.Snapshot? = null
    /**
     * The last non-empty plan list from a status fetch; a status that carries no plans keeps the
     * old list.
     */
    private var plans: List<SubscriptionApi.Plan> = emptyList()

    /**
     * Read and written through the companion. refreshNotifications posts the ongoing notification
     * only while this is CONNECTED.
     */
    private var lastState: ConnectionState.Status? = null
    /**
     * Blocks repeated connect taps. It is cleared by a denied VPN prompt here, or through
     * setConnecting.
     */
    private var connecting = false
    /**
     * At most one uptime ticker runs, because applyState cancels the previous one each time.
     */
    private var uptimeJob: Job? = null
    /**
     * Set just before a payment starts, so that the next onResume restores the subscription
     * instead of running the plain refresh.
     */
    private var awaitingPayment = false

    /**
     * Registered as a property so it exists before the activity is started, as the result API
     * requires. A denied system prompt clears connecting so the button works again.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) startTunnel() else connecting = false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The cached catalog is shown at once; a fresh one is only fetched when the location sheet
        // opens.
        catalog = CatalogLoader.INSTANCE.getCachedCatalog(this)

        binding.settingsButton.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.connectButton.setOnClickListener { onConnectClick() }
        binding.title.setOnClickListener { openLocationSheet() }
        binding.expiredBlock.setOnClickListener { showPlans() }
        // the error too: a connect that fails fast leaves the status DISCONNECTED as it was
        lifecycleScope.launch {
            // combine emits whenever either flow emits. A new error with an unchanged status
            // therefore still reaches the collector. Only the status is passed on, and applyState
            // reads the error itself.
            combine(ConnectionState.INSTANCE.status, ConnectionState.INSTANCE.lastError) { status, _ -> status }
                .collect(ConnectionStateListener(this@MainActivity))
        }

        // Provisioning waits for consent, and declining the dialog closes the activity.
        if (PrivacyConsentDialog.instance.isConsentGiven(this)) {
            startProvisioning()
        } else {
            PrivacyConsentDialog.instance.showConsentDialog(this, { finish() }, { startProvisioning() })
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // The flag is cleared before the restore, so only the first resume after a payment
            // restores the subscription; later resumes refresh as usual.
            if (awaitingPayment) {
                awaitingPayment = false
                RestoreSubscriptionCoroutine(this@MainActivity).invoke()
            } else {
                RefreshTask(this@MainActivity).invoke()
            }
        }
    }

    private fun startProvisioning() {
        lifecycleScope.launch { LoadProvisioningCoroutine(this@MainActivity).invoke() }
    }

    /** Provisions on the first run, refreshes the config after; then syncs the subscription. */
    private suspend fun loadProvisioning() {
        // No stored subscription token means this device has never been provisioned.
        val firstRun = AppPrefs.getSubToken(this) == null
        try {
            // Network work and AppPrefs writes run off the main thread; the catch below stays on
            // the main thread to update the status text.
            withContext(Dispatchers.IO) {
                if (firstRun) ProvisionCoroutine(this@MainActivity, attribution()).invoke()
                else ImportCoroutine(this@MainActivity).invoke()
            }
        } catch (e: Throwable) {
            // The telemetry event name tells a failed first provisioning apart from a failed
            // config refresh. The error message falls back to the exception's class name when the
            // message is null.
            val event = if (firstRun) "provision_fail" else "config_refresh_fail"
            telemetry.reportEvent(event, extra = mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            // On failure the screen keeps this message and the subscription refresh is skipped.
            binding.status.text = "Нет связи с сервером"
            return
        }
        // Success is only reported for the first run; a plain config refresh sends nothing.
        if (firstRun) telemetry.reportEvent("provision_ok")
        RefreshCoroutine(this).invoke()
    }

    /** What AppPrefs keeps of the install referrer. */
    private fun attribution(): JSONObject = JSONObject().apply {
        AppPrefs.getPlayLead(this@MainActivity)?.let { put("referrer", it) }
        // Timestamps of zero or less count as absent and are left out of the JSON, as is a null
        // referrer.
        AppPrefs.getPlayClickTs(this@MainActivity).takeIf { it > 0 }?.let { put("click_ts", it) }
        AppPrefs.getPlayInstallBeginTs(this@MainActivity).takeIf { it > 0 }?.let { put("install_begin_ts", it) }
    }

    // ── subscription ──────────────────────────────────────────────────────────────────────────

    private suspend fun fetchStatus(): SubscriptionApi.Status? {
        // Without a token there is nothing to look up. Null tells callers to leave the screen as
        // it is.
        val token = AppPrefs.getSubToken(this) ?: return null
        val status = withContext(Dispatchers.IO) { LookupCoroutine(token, this@MainActivity).invoke() } ?: return null
        // The server state is stored in AppPrefs before anything on screen changes.
        AppPrefs.updateSubscription(
            this, status.state, status.expiresAt, status.daysLeft,
            status.priceMonth, status.currency, status.telegramLinked
        )
        if (status.plans.isNotEmpty()) plans = status.plans
        status.stack?.let { showSelection(it) }
        return status
    }

    private suspend fun syncTrialState() {
        val status = fetchStatus() ?: return
        // Only "expired" and "charge_failed" show the block; every other state, including unknown
        // ones, hides it.
        binding.expiredBlock.visibility =
            if (status.state == "expired" || status.state == "charge_failed") View.VISIBLE else View.GONE
    }

    private suspend fun restoreSubscription(): Boolean {
        val status = fetchStatus() ?: return false
        // Unlike syncTrialState, any state outside ACTIVE_STATES shows the block, for example
        // "charge_failed" or a state this code does not know.
        val active = status.state in ACTIVE_STATES
        binding.expiredBlock.visibility = if (active) View.GONE else View.VISIBLE
        // An active subscription triggers a config re-import. Its failure is swallowed, so the
        // result still reports active.
        if (active) runCatching { withContext(Dispatchers.IO) { ImportCoroutine(this@MainActivity).invoke() } }
        return active
    }

    private fun showPlans() {
        lifecycleScope.launch {
            // Status is fetched first only when no plans are known yet; if it still returns none,
            // the picker opens with an empty list.
            if (plans.isEmpty()) fetchStatus()
            PlanPickerDialog.instance.showPlanPicker(this@MainActivity, plans, false) { plan, _ ->
                val token = AppPrefs.getSubToken(this@MainActivity) ?: return@showPlanPicker
                // Set before the payment coroutine starts, so returning from payment lands in the
                // restore branch of onResume.
                awaitingPayment = true
                lifecycleScope.launch { PaymentCoroutine(this@MainActivity, token, plan).invoke() }
            }
        }
    }

    private fun openUrl(url: String) {
        // nothing happens where no app can open the URL
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // ── location ──────────────────────────────────────────────────────────────────────────────

    private fun showSelection(snapshot: CatalogLoader.Snapshot) {
        selection = snapshot
        // The server's effective label wins whenever it is non-null; otherwise the location label
        // is used.
        binding.title.text = snapshot.effective ?: snapshot.locationLabel
    }

    private fun openLocationSheet() {
        // The sheet opens at once on the current catalog, which may still be null. The fetch below
        // then updates it in place.
        locationSheet = LocationSheetBuilder.INSTANCE.showLocationSheet(
            this, catalog,
            selection?.locationId, selection?.protocolKey, pings,
            { location: Any?, protocol: Any? -> applySelection(location as String?, protocol as String?) },
            { showPlans() }
        )
        lifecycleScope.launch {
            // A null fetch leaves both the catalog and the open sheet unchanged.
            val fresh = withContext(Dispatchers.IO) { FetchCatalogCoroutine(this@MainActivity).invoke() } ?: return@launch
            catalog = fresh
            locationSheet?.updatePings(fresh, pings)
            // Only locations with both a probe host and a probe port are probed; the others get no
            // entry in pings.
            val probes = fresh.locations.mapNotNull { loc ->
                val host = loc.probeHost ?: return@mapNotNull null
                val port = loc.probePort ?: return@mapNotNull null
                Triple(loc.id, host, port)
            }
            ProbeLocationsCoroutine(probes, this@MainActivity).invoke()
        }
    }

    private fun applySelection(location: String?, protocol: String?) {
        lifecycleScope.launch {
            val (code, snapshot) = withContext(Dispatchers.IO) { SelectLocationCoroutine(this@MainActivity, location, protocol).invoke() }
            // Any non-2xx code only shows a toast; the selection, config and tunnel are left
            // untouched.
            if (code !in 200..299) {
                Toast.makeText(this@MainActivity, "Не удалось сменить локацию", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // A successful reply with no snapshot keeps the old title, while the config is still
            // re-imported.
            snapshot?.let { showSelection(it) }
            // A failed import is ignored here; the tunnel restart below still runs, using whatever
            // config is stored.
            runCatching { withContext(Dispatchers.IO) { ImportCoroutine(this@MainActivity).invoke() } }
            // a running tunnel is restarted so the new config applies
            if (ConnectionState.INSTANCE.status.value == ConnectionState.Status.CONNECTED) startTunnel()
        }
    }

    /**
     * Measures a plain TCP connect to host:port in milliseconds, capped by PROBE_TIMEOUT_MS. Any
     * exception, including a timeout, gives null. The call blocks the thread it runs on.
     */
    private fun probeLatency(host: String, port: Int): Int? = try {
        val started = System.nanoTime()
        // use closes the socket right after the connect, so only the handshake time is counted.
        Socket().use { it.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS) }
        ((System.nanoTime() - started) / 1_000_000).toInt()
    } catch (_: Exception) {
        null
    }

    // ── connection ────────────────────────────────────────────────────────────────────────────

    private fun onConnectClick() {
        if (connecting) return
        // A tap while connected stops the service; TunnelService.onDestroy then closes the core
        // and reports the disconnect.
        if (ConnectionState.INSTANCE.status.value == ConnectionState.Status.CONNECTED) {
            stopService(Intent(this, TunnelService::class.java))
            return
        }
        // Set before the permission check, so a tap made while the system prompt is open is
        // ignored.
        connecting = true
        // prepare returns an Intent only when this app does not yet hold VPN rights; null means it
        // may start straight away.
        val prepare = VpnService.prepare(this)
        if (prepare != null) vpnPermission.launch(prepare) else startTunnel()
    }

    private fun startTunnel() {
        // Also serves as a restart: a new start command makes TunnelService close its running core
        // and start a new one on the current config.
        startService(Intent(this, TunnelService::class.java))
    }

    private fun applyState(state: ConnectionState.Status) {
        val error = ConnectionState.INSTANCE.lastError.value
        binding.status.text = when (state) {
            ConnectionState.Status.CONNECTED -> "Подключено"
            ConnectionState.Status.CONNECTING -> "Подключение…"
            ConnectionState.Status.STOPPING -> "Отключение…"
            // The last error is shown only in the DISCONNECTED state; the other states ignore it.
            ConnectionState.Status.DISCONNECTED -> if (error != null) "Ошибка: $error" else "Не подключено"
        }
        binding.connectButton.text = if (state == ConnectionState.Status.CONNECTED) "Отключить" else "Подключить"
        // applyState only ever clears the marker; ConnectionView.showConnected is what sets it.
        if (state != ConnectionState.Status.CONNECTED) binding.connectionView.isActivated = false
        uptimeJob?.cancel()
        binding.uptime.visibility = if (state == ConnectionState.Status.CONNECTED) View.VISIBLE else View.GONE
        if (state == ConnectionState.Status.CONNECTED) {
            uptimeJob = lifecycleScope.launch {
                while (true) {
                    // Elapsed whole seconds since connectedAt. For example, 3725 s gives 3725/3600
                    // = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, shown as 01:02:05.
                    val sec = (System.currentTimeMillis() - ConnectionState.INSTANCE.connectedAt.value) / 1000
                    binding.uptime.text = String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
                    // The loop only ends when the job is cancelled, which happens at this delay
                    // when applyState runs again or the lifecycle scope ends.
                    delay(1_000)
                }
            }
        }
    }

    private fun refreshNotifications() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Any state other than CONNECTED, including null before the first update, removes the
        // notification.
        if (lastState != ConnectionState.Status.CONNECTED) {
            nm.cancel(NOTIFICATION_ID)
            return
        }
        // Creating a channel that already exists with this id does nothing, so this is repeated on
        // every refresh.
        nm.createNotificationChannel(
            NotificationChannelFactory.createChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        )
        nm.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.falcon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Подключено: ${binding.title.text}")
                .setOngoing(true)
                .build()
        )
    }

    companion object {
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1
        private const val PROBE_TIMEOUT_MS = 1_500
        /**
         * Subscription states that restoreSubscription treats as active; any other state string
         * counts as inactive.
         */
        private val ACTIVE_STATES = setOf("trial", "paid_autopay", "paid_cancelled", "granted")

        /**
         * The accessors below give code outside the class access to private fields and methods of
         * a given activity.
         */
        fun getBinding(activity: MainActivity) = activity.binding
        fun getCatalog(activity: MainActivity) = activity.catalog
        fun getLocationSheet(activity: MainActivity) = activity.locationSheet
        fun getPings(activity: MainActivity): MutableMap<String, Int> = activity.pings
        fun getLastState(activity: MainActivity) = activity.lastState
        fun setLastState(activity: MainActivity, state: ConnectionState.Status) { activity.lastState = state }
        fun setConnecting(activity: MainActivity, value: Boolean) { activity.connecting = value }
        fun applyStateStatic(activity: MainActivity, state: ConnectionState.Status) = activity.applyState(state)
        fun refreshNotificationsStatic(activity: MainActivity) = activity.refreshNotifications()
        fun probeHostLatency(activity: MainActivity, host: String, port: Int) = activity.probeLatency(host, port)
        fun openUrlStatic(activity: MainActivity, url: String) = activity.openUrl(url)
        suspend fun syncTrialStateStatic(activity: MainActivity) = activity.syncTrialState()
        suspend fun loadProvisioningStatic(activity: MainActivity) = activity.loadProvisioning()
        suspend fun restoreSubscriptionStatic(activity: MainActivity) = activity.restoreSubscription()
    }
}

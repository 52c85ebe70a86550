/*
 * Builds a bottom-sheet dialog for moving or sharing subscription access between devices. It reads
 * the stored token and role flags from AppPrefs to decide which controls appear. Button clicks
 * launch coroutines in the caller's scope: network calls run on Dispatchers.IO, and the views are
 * updated afterward. The device list loads asynchronously after the sheet is built. Every row's
 * remove action reloads that list. A successful join or unlink stores the new token, dismisses the
 * sheet and then runs the caller's callback.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.wellenex.app.R
import app.catalog.DeviceApi
import app.catalog.SubscriptionApi
import app.prefs.AppPrefs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

object DeviceLinkSheet {

    fun showLinkSheet(
        activity: Activity,
        scope: CoroutineScope,
        preFilledCode: String? = null,
        onLinked: () -> Unit = {},
    ) {
        // Without a stored subscription token the sheet is never built, so every handler below can
        // rely on currentToken being non-null.
        val currentToken = AppPrefs.getSubToken(activity) ?: return
        val dialog = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.sheet_device_link, null)
        dialog.setContentView(view)
        InsetsPadder.instance.padContentForInsets(view)
        // The sheet opens fully expanded, and skipping the collapsed state means a drag-down
        // dismisses it rather than leaving it half-shown.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        val devicesList = view.findViewById<LinearLayout>(R.id.sheetDevicesList)
        val devicesSection = view.findViewById<View>(R.id.sheetDevicesSection)
        val capacity = view.findViewById<TextView>(R.id.sheetCapacity)
        val codeInput = view.findViewById<EditText>(R.id.sheetCodeInput)
        val codeSubmit = view.findViewById<TextView>(R.id.sheetCodeSubmit)
        val inputStatus = view.findViewById<TextView>(R.id.sheetInputStatus)
        val generateBtn = view.findViewById<TextView>(R.id.sheetGenerateBtn)
        val qrContainer = view.findViewById<View>(R.id.sheetQrContainer)
        val qrImage = view.findViewById<ImageView>(R.id.sheetQrImage)
        val inviteCodeText = view.findViewById<TextView>(R.id.sheetInviteCode)
        val inputTitle = view.findViewById<TextView>(R.id.sheetInputTitle)
        val linkedLabel = view.findViewById<TextView>(R.id.sheetLinkedLabel)
        val nonMemberNote = view.findViewById<TextView>(R.id.sheetNonMemberNote)
        val unlinkBtn = view.findViewById<TextView>(R.id.sheetUnlinkBtn)

        val isNonMember = AppPrefs.isNonMember(activity)
        val state = AppPrefs.getSubState(activity)
        // Paid-owner status requires both the non-member flag and one of three paid or granted
        // states. For example, state "trial" with isNonMember true gives false, so the code input
        // is shown instead of the generate button.
        val isPaidOwner = isNonMember && state in listOf("paid_autopay", "paid_cancelled", "granted")
        updateSheetState(devicesSection, isNonMember, inputTitle, isPaidOwner,
            codeInput, codeSubmit, linkedLabel, generateBtn, unlinkBtn, nonMemberNote, state)

        // Close X
        view.findViewById<View>(R.id.sheetClose).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.sheetManageBtn).setOnClickListener {
            // When no URL for managing other devices is stored, a fixed address is used instead.
            val url = AppPrefs.getOtherDevicesUrl(activity) ?: "https://go.service.example/"
            // Failures such as no app being able to handle the view intent are swallowed, so the
            // tap simply does nothing.
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
        }
        // The pre-filled code is uppercased to match the normalisation applied on submit.
        if (!preFilledCode.isNullOrBlank()) codeInput.setText(preFilledCode.uppercase())
        unlinkBtn.setOnClickListener {
            scope.launch {
                val ok = withContext(Dispatchers.IO) {
                    try { DeviceApi.detachDevice(activity, currentToken); true } catch (_: Throwable) { false }
                }
                // If detaching fails, the old token is still in place, so the sheet stays open
                // with an error and nothing else changes.
                if (!ok) { setStatusText(inputStatus, activity, "Не удалось отвязаться — попробуйте ещё раз", true); return@launch }
                // The new token comes from a fresh provision with an empty body. The detached token
                // no longer works, so a failure here drops it (the next start provisions anew) and
                // the sheet stays open with the error.
                val provisioned = withContext(Dispatchers.IO) {
                    try {
                        // The returned token replaces the stored one, and the role is cleared
                        // because this device is no longer attached to another subscription.
                        AppPrefs.setSubToken(activity, SubscriptionApi.provision(AppPrefs.getDeviceId(activity), JSONObject()).subToken)
                        AppPrefs.setSubRole(activity, null)
                        true
                    } catch (_: Throwable) { AppPrefs.setSubToken(activity, null); false }
                }
                if (!provisioned) { setStatusText(inputStatus, activity, "Не удалось связаться с сервером", true); return@launch }
                // The callback runs only after both detach and provision succeed.
                dismissAndInvoke(dialog, onLinked)
            }
        }
        codeSubmit.setOnClickListener {
            // Input is uppercased and stripped to letters and digits, so "ab-12 cd" becomes
            // "AB12CD" and passes the length check.
            val clean = codeInput.text.toString().uppercase().filter { it.isLetterOrDigit() }
            if (clean.length != 6) { setStatusText(inputStatus, activity, "Нужно шесть символов", true); return@setOnClickListener }
            // Disabling the button prevents a second join request while one is running. It is
            // re-enabled before the result is inspected, so every outcome restores it.
            codeSubmit.isEnabled = false
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    try { Result.success(DeviceApi.joinByCode(activity, clean)) } catch (t: Throwable) { Result.failure(t) }
                }
                codeSubmit.isEnabled = true
                val jwt = result.getOrNull()
                // A non-blank token counts as success even if no exception was thrown. A blank or
                // null token with no exception falls through to the generic server error branch.
                if (!jwt.isNullOrBlank()) { AppPrefs.setSubToken(activity, jwt); dismissAndInvoke(dialog, onLinked); return@launch }
                val err = result.exceptionOrNull()
                when (err) {
                    is DeviceApi.SubscriptionInactiveException -> setStatusText(inputStatus, activity,
                        "Эту подписку нельзя раздавать: она не оплачена или истекла", true)
                    is DeviceApi.DeviceLimitException -> setStatusText(inputStatus, activity,
                        "Достигнут лимит устройств (${err.limit})", true)
                    is DeviceApi.NotOwnerException -> setStatusText(inputStatus, activity,
                        "Раздавать может только владелец подписки", true)
                    is DeviceApi.WouldLosePaidException -> {
                        // Only the first ten characters are split on hyphens. A value in
                        // year-month-day form gives three parts, and the message shows day and
                        // month. Any other shape drops the date suffix entirely.
                        val d = err.expiresAt.take(10).split("-").takeIf { it.size == 3 }
                        val until = if (d != null) " до ${d[2]}.${d[1]}" else ""
                        setStatusText(inputStatus, activity,
                            "На этом устройстве оплачена подписка %04d%s — на неё нельзя перенести другую".format(err.appId, until), true)
                    }
                    is DeviceApi.NotFoundException -> setStatusText(inputStatus, activity,
                        "Код не подошёл или уже истёк — попросите новый", true)
                    else -> {
                        setStatusText(inputStatus, activity, "Не удалось связаться с сервером", true)
                        // Only the unrecognised failures are logged. The specific API exceptions
                        // above are considered expected and only shown to the user.
                        err?.printStackTrace()
                    }
                }
            }
        }

        generateBtn.setOnClickListener {
            // Same guard as on submit: disabled during the request and re-enabled before the
            // result is handled.
            generateBtn.isEnabled = false
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    try { Result.success(DeviceApi.createInviteCode(activity, currentToken)) } catch (t: Throwable) { Result.failure(t) }
                }
                generateBtn.isEnabled = true
                val code = result.getOrNull()
                if (!code.isNullOrBlank()) {
                    inviteCodeText.text = code
                    // The QR payload embeds the code in a deep-link style URI so that a second
                    // device can scan it instead of typing.
                    qrImage.setImageBitmap(createQrBitmap("example://link?code=$code"))
                    qrContainer.visibility = View.VISIBLE
                    // Once a code is shown, the generate button is hidden, so only one code is
                    // produced per opening of the sheet.
                    generateBtn.visibility = View.GONE
                } else {
                    when (result.exceptionOrNull()) {
                        is DeviceApi.SubscriptionInactiveException -> setStatusText(inputStatus, activity, "Раздавать можно только оплаченную подписку", true)
                        is DeviceApi.NotOwnerException -> setStatusText(inputStatus, activity, "Раздавать может только владелец подписки", true)
                        else -> setStatusText(inputStatus, activity, "Не удалось получить код", true)
                    }
                }
            }
        }

        // Loading starts before show() and fills the list when the response arrives. If it fails,
        // the section keeps the visibility set by updateSheetState.
        loadDevices(scope, devicesList, devicesSection, capacity, activity, currentToken, inputStatus)
        dialog.show()
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun dismissAndInvoke(dialog: BottomSheetDialog, onLinked: () -> Unit) {
        // The sheet is dismissed before the callback, so any UI the callback opens does not sit
        // under a closing dialog.
        dialog.dismiss()
        onLinked()
    }

    private fun updateSheetState(
        devicesSection: View,
        isNonMember: Boolean,
        inputTitle: TextView,
        isPaidOwner: Boolean,
        codeInput: EditText,
        codeSubmit: TextView,
        linkedLabel: TextView,
        generateBtn: TextView,
        unlinkBtn: TextView,
        nonMemberNote: TextView,
        state: String?,
    ) {
        // Only non-members see the device section here, although a successful loadDevices later
        // forces it visible regardless.
        devicesSection.visibility = if (isNonMember) View.VISIBLE else View.GONE
        inputTitle.visibility = if (isNonMember && !isPaidOwner) View.VISIBLE else View.GONE
        // The code field and its submit button always share the title's visibility.
        codeInput.visibility = inputTitle.visibility; codeSubmit.visibility = inputTitle.visibility
        linkedLabel.visibility = if (isPaidOwner) View.VISIBLE else View.GONE
        generateBtn.visibility = if (isPaidOwner) View.VISIBLE else View.GONE
        // Unlinking is offered only to members, meaning devices whose access was granted by an
        // owner.
        unlinkBtn.visibility = if (!isNonMember) View.VISIBLE else View.GONE
        nonMemberNote.visibility = View.VISIBLE
        // The branches are checked in order, so a member never reaches the trial text even if its
        // state is "trial".
        nonMemberNote.text = when {
            !isNonMember -> "Доступ выдан владельцем подписки. Списка устройств и раздачи здесь нет."
            isPaidOwner -> "Наведите камеру второго устройства или введите код вручную. Код действует 10 минут"
            state == "trial" -> "Раздать можно только оплаченную подписку. Чтобы перенести доступ сюда — введите код с того устройства"
            else -> "Введите код с устройства, откуда переносите"
        }
        if (isPaidOwner) linkedLabel.text = "Добавить устройство"
    }

    private fun loadDevices(
        scope: CoroutineScope,
        devicesList: LinearLayout,
        devicesSection: View,
        capacity: TextView,
        activity: Activity,
        token: String,
        inputStatus: TextView,
    ) {
        scope.launch {
            val (devices, total) = withContext(Dispatchers.IO) {
                // Any failure yields null, and the elvis operator ends the coroutine, leaving the
                // current list untouched.
                try { DeviceApi.listDevices(activity, token) } catch (_: Throwable) { null }
            } ?: return@launch
            // The current device is counted for capacity but never listed, since it cannot remove
            // itself here.
            val other = devices.filter { !it.current }
            // Old rows are cleared first, so a reload after removal does not duplicate entries.
            devicesList.removeAllViews()
            devicesSection.visibility = View.VISIBLE
            devicesList.visibility = if (other.isEmpty()) View.GONE else View.VISIBLE
            // Blocked devices free their slot. For example, 5 total with 3 unblocked devices gives
            // free = 2. If 6 are unblocked against a total of 5, free is clamped to 0 and the "all
            // taken" text is shown.
            val slots = devices.count { !it.blocked }
            val free = (total - slots).coerceAtLeast(0)
            capacity.text = if (free > 0) {
                "Вы можете добавить ещё $free из $total ${pluralizeDeviceAlt(total)}"
            } else {
                "Все $total ${pluralizeDevice(total)} заняты — освободите место"
            }
            // The formatter is created once per load with a fixed locale, so dates read as
            // day.month.year regardless of device settings.
            val dateFmt = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
            other.forEachIndexed { i, d ->
                val row = activity.layoutInflater.inflate(R.layout.row_device, devicesList, false)
                row.findViewById<TextView>(R.id.deviceName).text = d.name
                val subline = row.findViewById<TextView>(R.id.deviceAddedAt)
                subline.text = when {
                    d.blocked -> "Удалено — доступ отключён"
                    // The smart cast on addedAt works because d is a val of the captured device.
                    d.addedAt != null -> "добавлено ${dateFmt.format(d.addedAt)}"
                    else -> "добавлено"
                }
                val removeBtn = row.findViewById<TextView>(R.id.deviceRemoveBtn)
                // Blocked devices are already cut off, so they get no remove button, only the
                // status line.
                removeBtn.visibility = if (d.blocked) View.GONE else View.VISIBLE
                // Each listener captures its own row's device, so a tap removes exactly that
                // entry.
                removeBtn.setOnClickListener { removeDevice(scope, activity, token, d, inputStatus, devicesList, devicesSection, capacity) }
                row.findViewById<View>(R.id.deviceDivider).visibility =
                    if (i == other.lastIndex) View.GONE else View.VISIBLE
                devicesList.addView(row)
            }
        }
    }

    private fun removeDevice(
        scope: CoroutineScope,
        activity: Activity,
        token: String,
        device: DeviceApi.Device,
        inputStatus: TextView,
        devicesList: LinearLayout,
        devicesSection: View,
        capacity: TextView,
    ) {
        scope.launch {
            val removed = withContext(Dispatchers.IO) {
                // Success is judged only by the absence of an exception.
                try { DeviceApi.removeDevice(activity, token, device.id); true } catch (_: Throwable) { false }
            }
            setStatusText(inputStatus, activity,
                if (removed) "Устройство удалено — доступ там отключён" else "Не удалось убрать устройство", !removed)
            // The list reloads whether or not removal succeeded, so the rows and the capacity line
            // reflect the server's current view.
            loadDevices(scope, devicesList, devicesSection, capacity, activity, token, inputStatus)
        }
    }

    private fun setStatusText(statusView: TextView, activity: Activity, text: String, isError: Boolean) {
        // The status view may start hidden, so it is shown on every message. Later messages
        // overwrite earlier ones.
        statusView.visibility = View.VISIBLE
        statusView.text = text
        statusView.setTextColor(
            ContextCompat.getColor(
                activity,
                if (isError) R.color.status_error else R.color.status_success,
            )
        )
    }

    /** Generate QR code bitmap from a URL. */
    @Suppress("TooGenericExceptionCaught")
    private fun createQrBitmap(url: String, size: Int = 512): android.graphics.Bitmap? {
        return try {
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size)
            // RGB_565 has no alpha channel, which is enough for pure black and white modules and
            // uses half the memory of ARGB_8888.
            val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // Each set matrix cell becomes a black pixel. QRCodeWriter scales the matrix
                    // to the requested size, so no further scaling is needed.
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Throwable) {
            // Any encoding or allocation failure returns null, and the caller passes that straight
            // to the ImageView.
            null
        }
    }

    private fun pluralizeDevice(n: Int): String {
        val mod100 = n % 100
        // Numbers ending in 11 to 14 always take the plural form. For example, 12 and 112 give
        // "устройств", even though 12 % 10 is 2.
        if (mod100 in 11..14) return "устройств"
        return when (n % 10) {
            // This is the form used after a count, as in "Все 21 устройство": 21 % 10 is 1 and 21
            // % 100 is 21, so the singular form applies.
            1 -> "устройство"
            in 2..4 -> "устройства"
            else -> "устройств"
        }
    }

    private fun pluralizeDeviceAlt(n: Int): String {
        val mod100 = n % 100
        if (mod100 in 11..14) return "устройств"
        return when (n % 10) {
            // This variant follows the word "из", where only counts ending in 1 differ. For
            // example, 1 gives "из 1 устройства", while 3 and 5 both give "устройств".
            1 -> "устройства"
            else -> "устройств"
        }
    }
}

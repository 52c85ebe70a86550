package ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Asks before a reload; [onConfirm] runs in [scope] once the user agrees. */
object ConfirmDialog {

    /**
     * The negative button has no listener, so cancelling only closes the dialog and onConfirm
     * never runs.
     */
    fun show(activity: Activity, scope: CoroutineScope, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage("Обновить статус подписки?")
            .setPositiveButton("Обновить") { _, _ -> scope.launch { onConfirm() } }
            .setNegativeButton("Отмена", null)
            .show()
    }
}

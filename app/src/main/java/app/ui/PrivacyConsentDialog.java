package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.prefs.AppPrefs;

import com.wellenex.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Bottom sheet asking the user to accept the privacy policy.
 *
 * The consent record (1 = accepted) is persisted via {@link AppPrefs#getDisclosureV}/
 * {@link AppPrefs#setDisclosureV}.
 */
public final class PrivacyConsentDialog {

    public static final PrivacyConsentDialog instance = new PrivacyConsentDialog();

    private PrivacyConsentDialog() {}

    /** Whether the user has already accepted the disclosure. */
    public boolean isConsentGiven(Activity activity) {
        // Any stored value of 1 or higher counts as consent, so a later disclosure level written
        // as a larger number still reads as accepted.
        return AppPrefs.INSTANCE.getDisclosureV(activity) >= 1;
    }

    /**
     * Shows the consent bottom sheet. Cancellation and the decline button both invoke
     * {@code onDecline}. Accepting records the consent and invokes {@code onAccept}.
     */
    public void showConsentDialog(Activity activity, Function0<Unit> onDecline, Function0<Unit> onAccept) {
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.privacy_consent_sheet, null);
        view.findViewById(R.id.privacyPolicyLink).setOnClickListener(v -> openPrivacyPolicy(activity, v));
        view.findViewById(R.id.declineButton).setOnClickListener(v -> dismissAndDecline(sheet, onDecline, v));
        // Cancelling the sheet counts as declining.
        sheet.setOnCancelListener(d -> notifyCancelled(onDecline, d));
        view.findViewById(R.id.acceptButton).setOnClickListener(v -> acceptConsent(activity, sheet, onAccept, v));
        sheet.setContentView(view);
        // Called after setContentView so the padding applies to the view that is actually
        // attached.
        InsetsPadder.instance.padContentForInsets(view);
        BottomSheetBehavior<?> behavior = sheet.getBehavior();
        // Opens fully expanded, and skipping the collapsed state means a drag down hides the sheet
        // instead of stopping half-way.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);
        sheet.show();
    }

    // ── click handlers ──────────

    private static void openPrivacyPolicy(Activity activity, View v) {
        // With no app able to open the link, startActivity throws; catching it leaves the sheet
        // open and unchanged.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app.example/privacy")));
        } catch (Throwable t) {
            // ignored
        }
    }

    private static void dismissAndDecline(BottomSheetDialog sheet, Function0<Unit> onDecline, View v) {
        sheet.dismiss();
        onDecline.invoke();
    }

    private static void notifyCancelled(Function0<Unit> onDecline, DialogInterface d) {
        onDecline.invoke();
    }

    private static void acceptConsent(Activity activity, BottomSheetDialog sheet, Function0<Unit> onAccept, View v) {
        // Consent is stored before dismissing and notifying, so onAccept already sees
        // isConsentGiven return true.
        AppPrefs.INSTANCE.setDisclosureV(activity, 1);
        sheet.dismiss();
        onAccept.invoke();
    }
}

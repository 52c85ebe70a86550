/*
 * Holds typed references to the views of the settings layout, whose root must be a ScrollView.
 * inflate inflates the layout, optionally adds it to a parent, and hands the root to bind. bind
 * looks up each required child by id and throws as soon as one is missing or of the wrong class,
 * so an instance exists only with every field set. getRoot returns the ScrollView to pass to
 * setContentView or to a dialog.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wellenex.app.R;

/**
 * Typed handle onto the views of R.layout.settings; every field is looked up once in bind and is
 * never null afterwards.
 */
public final class SettingsBinding implements ViewBinding {

    /**
     * Set from the view passed to bind after a cast. A layout whose top view is not a ScrollView
     * makes bind throw ClassCastException, after all the child lookups have passed.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Each field's declared class must match the view in the layout. For example, actionBtn must
     * be a Button while most rows are plain TextViews, or the assignment in bind fails with
     * ClassCastException.
     */
    @NonNull public final Button actionBtn;
    @NonNull public final TextView appVersion;
    @NonNull public final TextView changePlan;
    @NonNull public final TextView closeBtn;
    @NonNull public final TextView inviteTelegram;
    @NonNull public final TextView moreMenu;
    /**
     * plansRow, referralCard, referralRow and statusCard are LinearLayouts, so children can be
     * added to or removed from them directly.
     */
    @NonNull public final LinearLayout plansRow;
    @NonNull public final TextView privacyRow;
    @NonNull public final TextView refSubtitle;
    @NonNull public final LinearLayout referralCard;
    /**
     * Typed only as View, so just the base View API, such as visibility, is available on the
     * divider.
     */
    @NonNull public final View referralDivider;
    @NonNull public final TextView referralHint;
    @NonNull public final LinearLayout referralRow;
    @NonNull public final TextView referralTitle;
    @NonNull public final TextView reloadBtn;
    @NonNull public final LinearLayout statusCard;
    @NonNull public final TextView statusSub;
    @NonNull public final TextView statusTitle;
    @NonNull public final TextView supportRow;
    @NonNull public final TextView termsRow;
    @NonNull public final TextView updateBtn;
    /**
     * The only ImageView here; everything else about the update block is text.
     */
    @NonNull public final ImageView updateIcon;
    @NonNull public final TextView updateNote;
    @NonNull public final TextView updateVersionTitle;
    @NonNull public final TextView updateVersionValue;
    /**
     * userId and userId1 are two separate views with separate ids; each has to be present in the
     * layout.
     */
    @NonNull public final TextView userId;
    @NonNull public final TextView userId1;

    /**
     * Same as the three-argument form with no parent and no attach. Without a parent, the root's
     * layout_ attributes are not applied until it is added somewhere.
     */
    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflated unattached and then added by hand. LayoutInflater would otherwise return
        // the parent, and bind needs the layout's own root.
        View root = inflater.inflate(R.layout.settings, parent, false);
        // attachToParent with a null parent fails with a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        // The lookups run even when the root was just attached, so a broken layout is reported
        // here rather than on first use.
        return bind(root);
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // findChildViewById searches below the given root, and its generic result is cast to the
        // local's declared type. A view of another class fails right here, and a missing id gives
        // null.
        Button actionBtn = ViewBindings.findChildViewById(rootView, R.id.actionBtn);
        // The lookups stop at the first missing id, so only that one is named in the exception,
        // even when several views are absent.
        if (actionBtn == null) throw missing(rootView, R.id.actionBtn);
        TextView appVersion = ViewBindings.findChildViewById(rootView, R.id.appVersion);
        if (appVersion == null) throw missing(rootView, R.id.appVersion);
        TextView changePlan = ViewBindings.findChildViewById(rootView, R.id.changePlan);
        if (changePlan == null) throw missing(rootView, R.id.changePlan);
        TextView closeBtn = ViewBindings.findChildViewById(rootView, R.id.closeBtn);
        if (closeBtn == null) throw missing(rootView, R.id.closeBtn);
        TextView inviteTelegram = ViewBindings.findChildViewById(rootView, R.id.inviteTelegram);
        if (inviteTelegram == null) throw missing(rootView, R.id.inviteTelegram);
        TextView moreMenu = ViewBindings.findChildViewById(rootView, R.id.moreMenu);
        if (moreMenu == null) throw missing(rootView, R.id.moreMenu);
        LinearLayout plansRow = ViewBindings.findChildViewById(rootView, R.id.plansRow);
        if (plansRow == null) throw missing(rootView, R.id.plansRow);
        TextView privacyRow = ViewBindings.findChildViewById(rootView, R.id.privacyRow);
        if (privacyRow == null) throw missing(rootView, R.id.privacyRow);
        TextView refSubtitle = ViewBindings.findChildViewById(rootView, R.id.refSubtitle);
        if (refSubtitle == null) throw missing(rootView, R.id.refSubtitle);
        LinearLayout referralCard = ViewBindings.findChildViewById(rootView, R.id.referralCard);
        if (referralCard == null) throw missing(rootView, R.id.referralCard);
        View referralDivider = ViewBindings.findChildViewById(rootView, R.id.referralDivider);
        if (referralDivider == null) throw missing(rootView, R.id.referralDivider);
        TextView referralHint = ViewBindings.findChildViewById(rootView, R.id.referralHint);
        if (referralHint == null) throw missing(rootView, R.id.referralHint);
        LinearLayout referralRow = ViewBindings.findChildViewById(rootView, R.id.referralRow);
        if (referralRow == null) throw missing(rootView, R.id.referralRow);
        TextView referralTitle = ViewBindings.findChildViewById(rootView, R.id.referralTitle);
        if (referralTitle == null) throw missing(rootView, R.id.referralTitle);
        TextView reloadBtn = ViewBindings.findChildViewById(rootView, R.id.reloadBtn);
        if (reloadBtn == null) throw missing(rootView, R.id.reloadBtn);
        LinearLayout statusCard = ViewBindings.findChildViewById(rootView, R.id.statusCard);
        if (statusCard == null) throw missing(rootView, R.id.statusCard);
        TextView statusSub = ViewBindings.findChildViewById(rootView, R.id.statusSub);
        if (statusSub == null) throw missing(rootView, R.id.statusSub);
        TextView statusTitle = ViewBindings.findChildViewById(rootView, R.id.statusTitle);
        if (statusTitle == null) throw missing(rootView, R.id.statusTitle);
        TextView supportRow = ViewBindings.findChildViewById(rootView, R.id.supportRow);
        if (supportRow == null) throw missing(rootView, R.id.supportRow);
        TextView termsRow = ViewBindings.findChildViewById(rootView, R.id.termsRow);
        if (termsRow == null) throw missing(rootView, R.id.termsRow);
        TextView updateBtn = ViewBindings.findChildViewById(rootView, R.id.updateBtn);
        if (updateBtn == null) throw missing(rootView, R.id.updateBtn);
        ImageView updateIcon = ViewBindings.findChildViewById(rootView, R.id.updateIcon);
        if (updateIcon == null) throw missing(rootView, R.id.updateIcon);
        TextView updateNote = ViewBindings.findChildViewById(rootView, R.id.updateNote);
        if (updateNote == null) throw missing(rootView, R.id.updateNote);
        TextView updateVersionTitle = ViewBindings.findChildViewById(rootView, R.id.updateVersionTitle);
        if (updateVersionTitle == null) throw missing(rootView, R.id.updateVersionTitle);
        TextView updateVersionValue = ViewBindings.findChildViewById(rootView, R.id.updateVersionValue);
        if (updateVersionValue == null) throw missing(rootView, R.id.updateVersionValue);
        TextView userId = ViewBindings.findChildViewById(rootView, R.id.userId);
        if (userId == null) throw missing(rootView, R.id.userId);
        TextView userId1 = ViewBindings.findChildViewById(rootView, R.id.userId1);
        if (userId1 == null) throw missing(rootView, R.id.userId1);
        // The arguments follow the constructor's parameter order. Swapping two of the same type,
        // such as two TextViews, would still compile but bind each field to the wrong view.
        return new SettingsBinding((ScrollView) rootView, actionBtn, appVersion, changePlan, closeBtn, inviteTelegram, moreMenu, plansRow, privacyRow, refSubtitle, referralCard, referralDivider, referralHint, referralRow, referralTitle, reloadBtn, statusCard, statusSub, statusTitle, supportRow, termsRow, updateBtn, updateIcon, updateNote, updateVersionTitle, updateVersionValue, userId, userId1);
    }

    /**
     * Builds the exception for a missing view. getResourceName returns the full package:type/name
     * form of the id for the message, and throws Resources.NotFoundException for an id the
     * resources don't know.
     */
    private static NullPointerException missing(View rootView, int id) {
        String resourceName = rootView.getResources().getResourceName(id);
        // Callers see a NullPointerException whose message names the missing view's id.
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Private: instances come only through bind, which has already checked every argument for
     * null.
     */
    private SettingsBinding(
            @NonNull ScrollView rootView,
            @NonNull Button actionBtn,
            @NonNull TextView appVersion,
            @NonNull TextView changePlan,
            @NonNull TextView closeBtn,
            @NonNull TextView inviteTelegram,
            @NonNull TextView moreMenu,
            @NonNull LinearLayout plansRow,
            @NonNull TextView privacyRow,
            @NonNull TextView refSubtitle,
            @NonNull LinearLayout referralCard,
            @NonNull View referralDivider,
            @NonNull TextView referralHint,
            @NonNull LinearLayout referralRow,
            @NonNull TextView referralTitle,
            @NonNull TextView reloadBtn,
            @NonNull LinearLayout statusCard,
            @NonNull TextView statusSub,
            @NonNull TextView statusTitle,
            @NonNull TextView supportRow,
            @NonNull TextView termsRow,
            @NonNull TextView updateBtn,
            @NonNull ImageView updateIcon,
            @NonNull TextView updateNote,
            @NonNull TextView updateVersionTitle,
            @NonNull TextView updateVersionValue,
            @NonNull TextView userId,
            @NonNull TextView userId1) {
        // Plain assignments into final fields; after construction no reference in this object
        // changes.
        this.rootView = rootView;
        this.actionBtn = actionBtn;
        this.appVersion = appVersion;
        this.changePlan = changePlan;
        this.closeBtn = closeBtn;
        this.inviteTelegram = inviteTelegram;
        this.moreMenu = moreMenu;
        this.plansRow = plansRow;
        this.privacyRow = privacyRow;
        this.refSubtitle = refSubtitle;
        this.referralCard = referralCard;
        this.referralDivider = referralDivider;
        this.referralHint = referralHint;
        this.referralRow = referralRow;
        this.referralTitle = referralTitle;
        this.reloadBtn = reloadBtn;
        this.statusCard = statusCard;
        this.statusSub = statusSub;
        this.statusTitle = statusTitle;
        this.supportRow = supportRow;
        this.termsRow = termsRow;
        this.updateBtn = updateBtn;
        this.updateIcon = updateIcon;
        this.updateNote = updateNote;
        this.updateVersionTitle = updateVersionTitle;
        this.updateVersionValue = updateVersionValue;
        this.userId = userId;
        this.userId1 = userId1;
    }

    /**
     * Returns the same ScrollView that was passed to bind, never a copy or a parent.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }
}

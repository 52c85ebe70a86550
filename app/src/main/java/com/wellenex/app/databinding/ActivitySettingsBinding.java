/*
 * Gives typed, non-null access to the twenty-seven named child views of the settings screen
 * layout, whose root must be a ScrollView. The two inflate overloads create the view tree and hand
 * it to bind, or a caller passes an existing root to bind directly. bind finds each view by ID in
 * a fixed order, stops at the first one that is missing with a NullPointerException naming that
 * resource, and only then builds the binding. The result keeps final references to those views and
 * the root, with no further lookups, so later layout changes to the tree are not reflected in the
 * fields.
 */
package com.wellenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wellenex.app.R;

/**
 * The private constructor means bind is the only way to obtain an instance, so any caller holding
 * one can rely on all twenty-seven fields being non-null.
 */
public final class ActivitySettingsBinding implements ViewBinding {

    /**
     * Private and reached through getRoot; its ScrollView type depends on the cast in bind
     * succeeding.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Held as a TextView, not a Button, so any TextView subclass at this ID satisfies bind, and
     * callers get only TextView methods without a cast.
     */
    @NonNull public final TextView actionButton;
    /**
     * The divider fields and stateDot are plain View references, so only View-level operations
     * such as visibility or background are available without casting.
     */
    @NonNull public final View actionDivider;
    @NonNull public final Button backButton;
    @NonNull public final LinearLayout idCard;
    @NonNull public final TextView idHint;
    @NonNull public final TextView idValue;
    @NonNull public final TextView inviteHint;
    @NonNull public final TextView inviteTelegram;
    @NonNull public final TextView inviteWeb;
    @NonNull public final TextView invitedByFriend;
    @NonNull public final TextView legalPrivacy;
    @NonNull public final TextView legalSupport;
    @NonNull public final TextView legalTerms;
    @NonNull public final TextView linkTelegram;
    @NonNull public final TextView linkTelegramHint;
    @NonNull public final TextView refPaid;
    @NonNull public final TextView refRegistered;
    @NonNull public final LinearLayout referralCard;
    @NonNull public final TextView referralHeader;
    @NonNull public final View saveDivider;
    @NonNull public final LinearLayout saveRow;
    /**
     * Typed as the AppCompat SwitchCompat, so the view at saveSwitch must be that class or a
     * subclass for bind to succeed.
     */
    @NonNull public final SwitchCompat saveSwitch;
    @NonNull public final View stateDot;
    @NonNull public final TextView stateLine1;
    @NonNull public final TextView stateLine2;
    @NonNull public final View tgDivider;
    @NonNull public final TextView version;

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, so the root's layout params from the XML are
        // not resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attachment is never left to the inflater; the parent only supplies layout params here,
        // and the explicit addView below does any attaching.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        // A true attachToParent with a null parent makes addView throw a NullPointerException, so
        // that pairing is a caller error.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // If a view exists at an ID but is not the declared type, the assignment from the generic
        // lookup throws ClassCastException instead of the missing-view NullPointerException.
        TextView actionButton = ViewBindings.findChildViewById(rootView, R.id.actionButton);
        if (actionButton == null) throw missing(rootView, R.id.actionButton);
        View actionDivider = ViewBindings.findChildViewById(rootView, R.id.actionDivider);
        if (actionDivider == null) throw missing(rootView, R.id.actionDivider);
        Button backButton = ViewBindings.findChildViewById(rootView, R.id.backButton);
        if (backButton == null) throw missing(rootView, R.id.backButton);
        LinearLayout idCard = ViewBindings.findChildViewById(rootView, R.id.idCard);
        if (idCard == null) throw missing(rootView, R.id.idCard);
        // Lookups run in case-sensitive alphabetical order of ID, which is also the field and
        // constructor order. A layout missing both legalTerms and version therefore reports
        // legalTerms, since the check on it comes first and throws.
        TextView idHint          = ViewBindings.findChildViewById(rootView, R.id.idHint);
        if (idHint == null) throw missing(rootView, R.id.idHint);
        TextView idValue         = ViewBindings.findChildViewById(rootView, R.id.idValue);
        if (idValue == null) throw missing(rootView, R.id.idValue);
        TextView inviteHint      = ViewBindings.findChildViewById(rootView, R.id.inviteHint);
        if (inviteHint == null) throw missing(rootView, R.id.inviteHint);
        TextView inviteTelegram  = ViewBindings.findChildViewById(rootView, R.id.inviteTelegram);
        if (inviteTelegram == null) throw missing(rootView, R.id.inviteTelegram);
        TextView inviteWeb       = ViewBindings.findChildViewById(rootView, R.id.inviteWeb);
        if (inviteWeb == null) throw missing(rootView, R.id.inviteWeb);
        TextView invitedByFriend = ViewBindings.findChildViewById(rootView, R.id.invitedByFriend);
        if (invitedByFriend == null) throw missing(rootView, R.id.invitedByFriend);
        TextView legalPrivacy    = ViewBindings.findChildViewById(rootView, R.id.legalPrivacy);
        if (legalPrivacy == null) throw missing(rootView, R.id.legalPrivacy);
        TextView legalSupport    = ViewBindings.findChildViewById(rootView, R.id.legalSupport);
        if (legalSupport == null) throw missing(rootView, R.id.legalSupport);
        TextView legalTerms      = ViewBindings.findChildViewById(rootView, R.id.legalTerms);
        if (legalTerms == null) throw missing(rootView, R.id.legalTerms);
        TextView linkTelegram    = ViewBindings.findChildViewById(rootView, R.id.linkTelegram);
        if (linkTelegram == null) throw missing(rootView, R.id.linkTelegram);
        TextView linkTelegramHint= ViewBindings.findChildViewById(rootView, R.id.linkTelegramHint);
        if (linkTelegramHint == null) throw missing(rootView, R.id.linkTelegramHint);
        TextView refPaid         = ViewBindings.findChildViewById(rootView, R.id.refPaid);
        if (refPaid == null) throw missing(rootView, R.id.refPaid);
        TextView refRegistered   = ViewBindings.findChildViewById(rootView, R.id.refRegistered);
        if (refRegistered == null) throw missing(rootView, R.id.refRegistered);
        LinearLayout referralCard= ViewBindings.findChildViewById(rootView, R.id.referralCard);
        if (referralCard == null) throw missing(rootView, R.id.referralCard);
        TextView referralHeader  = ViewBindings.findChildViewById(rootView, R.id.referralHeader);
        if (referralHeader == null) throw missing(rootView, R.id.referralHeader);
        View saveDivider         = ViewBindings.findChildViewById(rootView, R.id.saveDivider);
        if (saveDivider == null) throw missing(rootView, R.id.saveDivider);
        // saveRow and saveSwitch are looked up separately, so the layout must give both their own
        // IDs even if one sits inside the other.
        LinearLayout saveRow     = ViewBindings.findChildViewById(rootView, R.id.saveRow);
        if (saveRow == null) throw missing(rootView, R.id.saveRow);
        SwitchCompat saveSwitch  = ViewBindings.findChildViewById(rootView, R.id.saveSwitch);
        if (saveSwitch == null) throw missing(rootView, R.id.saveSwitch);
        View stateDot            = ViewBindings.findChildViewById(rootView, R.id.stateDot);
        if (stateDot == null) throw missing(rootView, R.id.stateDot);
        TextView stateLine1      = ViewBindings.findChildViewById(rootView, R.id.stateLine1);
        if (stateLine1 == null) throw missing(rootView, R.id.stateLine1);
        TextView stateLine2      = ViewBindings.findChildViewById(rootView, R.id.stateLine2);
        if (stateLine2 == null) throw missing(rootView, R.id.stateLine2);
        View tgDivider           = ViewBindings.findChildViewById(rootView, R.id.tgDivider);
        if (tgDivider == null) throw missing(rootView, R.id.tgDivider);
        TextView version         = ViewBindings.findChildViewById(rootView, R.id.version);
        if (version == null) throw missing(rootView, R.id.version);
        // The arguments must follow the constructor's parameter order exactly. Many neighbours
        // share the TextView type, so swapping two of them would still compile and would silently
        // bind the wrong views to the fields. The ScrollView cast throws ClassCastException if the
        // root is any other type.
        return new ActivitySettingsBinding((ScrollView) rootView,
                actionButton, actionDivider, backButton, idCard,
                idHint, idValue, inviteHint, inviteTelegram, inviteWeb,
                invitedByFriend, legalPrivacy, legalSupport, legalTerms,
                linkTelegram, linkTelegramHint, refPaid, refRegistered,
                referralCard, referralHeader, saveDivider, saveRow,
                saveSwitch, stateDot, stateLine1, stateLine2,
                tgDivider, version);
    }

    /**
     * Works the same as in the main binding: it returns rather than throws, and the message
     * carries the full resource name from getResourceName.
     */
    private static NullPointerException missing(View rootView, int id) {
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Only stores references; every argument has already passed the null checks in bind.
     */
    private ActivitySettingsBinding(
            @NonNull ScrollView rootView,
            @NonNull TextView actionButton, @NonNull View actionDivider, @NonNull Button backButton,
            @NonNull LinearLayout idCard,
            @NonNull TextView idHint, @NonNull TextView idValue, @NonNull TextView inviteHint,
            @NonNull TextView inviteTelegram, @NonNull TextView inviteWeb, @NonNull TextView invitedByFriend,
            @NonNull TextView legalPrivacy, @NonNull TextView legalSupport, @NonNull TextView legalTerms,
            @NonNull TextView linkTelegram, @NonNull TextView linkTelegramHint, @NonNull TextView refPaid,
            @NonNull TextView refRegistered, @NonNull LinearLayout referralCard, @NonNull TextView referralHeader,
            @NonNull View saveDivider, @NonNull LinearLayout saveRow, @NonNull SwitchCompat saveSwitch,
            @NonNull View stateDot, @NonNull TextView stateLine1, @NonNull TextView stateLine2,
            @NonNull View tgDivider, @NonNull TextView version) {
        // Each assignment pairs a parameter with the field of the same name, so adding a view
        // means adding it to the field list, the lookup sequence, the bind call and here.
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.actionDivider = actionDivider;
        this.backButton = backButton;
        this.idCard = idCard;
        this.idHint = idHint;
        this.idValue = idValue;
        this.inviteHint = inviteHint;
        this.inviteTelegram = inviteTelegram;
        this.inviteWeb = inviteWeb;
        this.invitedByFriend = invitedByFriend;
        this.legalPrivacy = legalPrivacy;
        this.legalSupport = legalSupport;
        this.legalTerms = legalTerms;
        this.linkTelegram = linkTelegram;
        this.linkTelegramHint = linkTelegramHint;
        this.refPaid = refPaid;
        this.refRegistered = refRegistered;
        this.referralCard = referralCard;
        this.referralHeader = referralHeader;
        this.saveDivider = saveDivider;
        this.saveRow = saveRow;
        this.saveSwitch = saveSwitch;
        this.stateDot = stateDot;
        this.stateLine1 = stateLine1;
        this.stateLine2 = stateLine2;
        this.tgDivider = tgDivider;
        this.version = version;
    }

    @Override
    @NonNull
    public ScrollView getRoot() { return rootView; }
}

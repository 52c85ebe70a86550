/*
 * Gives typed, non-null access to the eleven named child views of the main screen layout, whose
 * root must be a ConstraintLayout. A caller either inflates the layout through one of the two
 * inflate overloads or passes an existing root to bind. Both paths end in bind, which looks up
 * every view by ID, fails on the first one that is absent, and only then builds the object. The
 * finished binding holds final references and never searches the hierarchy again, so its fields
 * show the tree as it stood when bind ran.
 */
package com.wellenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wellenex.app.ConnectionView;
import com.wellenex.app.R;

/**
 * Instances come only from bind, because the constructor is private, so every field is set and
 * non-null once a caller holds one.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Kept private and exposed through getRoot, typed as ConstraintLayout because bind casts the
     * view it is given to that type.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull public final Button connectButton;
    @NonNull public final ConnectionView connectionView;
    @NonNull public final ImageView expiredArrow;
    @NonNull public final LinearLayout expiredBlock;
    @NonNull public final ImageView falcon;
    @NonNull public final FrameLayout halo;
    @NonNull public final View ring;
    @NonNull public final ImageButton settingsButton;
    @NonNull public final TextView status;
    @NonNull public final TextView title;
    @NonNull public final TextView uptime;

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent, so the XML root's layout params are not resolved
        // against any container and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, so it never adds the view itself. The parent
        // is still passed so the root's layout params are generated for it, and attaching, if
        // requested, happens explicitly below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException; the @Nullable annotation does not cover that combination.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Each lookup is checked right away, so the first missing ID in this order is the one
        // reported: a layout lacking both falcon and status reports falcon.
        Button connectButton = ViewBindings.findChildViewById(rootView, R.id.connectButton);
        if (connectButton == null) throw missing(rootView, R.id.connectButton);
        ConnectionView connectionView = ViewBindings.findChildViewById(rootView, R.id.connectionView);
        if (connectionView == null) throw missing(rootView, R.id.connectionView);
        ImageView expiredArrow = ViewBindings.findChildViewById(rootView, R.id.expiredArrow);
        if (expiredArrow == null) throw missing(rootView, R.id.expiredArrow);
        LinearLayout expiredBlock = ViewBindings.findChildViewById(rootView, R.id.expiredBlock);
        if (expiredBlock == null) throw missing(rootView, R.id.expiredBlock);
        ImageView falcon = ViewBindings.findChildViewById(rootView, R.id.falcon);
        if (falcon == null) throw missing(rootView, R.id.falcon);
        FrameLayout halo = ViewBindings.findChildViewById(rootView, R.id.halo);
        if (halo == null) throw missing(rootView, R.id.halo);
        View ring = ViewBindings.findChildViewById(rootView, R.id.ring);
        if (ring == null) throw missing(rootView, R.id.ring);
        ImageButton settingsButton = ViewBindings.findChildViewById(rootView, R.id.settingsButton);
        if (settingsButton == null) throw missing(rootView, R.id.settingsButton);
        TextView status = ViewBindings.findChildViewById(rootView, R.id.status);
        if (status == null) throw missing(rootView, R.id.status);
        TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
        if (title == null) throw missing(rootView, R.id.title);
        TextView uptime = ViewBindings.findChildViewById(rootView, R.id.uptime);
        if (uptime == null) throw missing(rootView, R.id.uptime);
        // The cast runs only after all lookups succeed, so a root that is not a ConstraintLayout
        // throws ClassCastException even when every child was found.
        return new ActivityMainBinding(
                (ConstraintLayout) rootView,
                connectButton, connectionView, expiredArrow, expiredBlock, falcon, halo,
                ring, settingsButton, status, title, uptime);
    }

    /**
     * Returns the exception instead of throwing it, so the call sites can read throw missing(...).
     * The message holds the full name in the package:type/entry form that
     * Resources.getResourceName returns.
     */
    private static NullPointerException missing(View rootView, int id) {
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Only stores references; all validation has already happened in bind.
     */
    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button connectButton, @NonNull ConnectionView connectionView,
            @NonNull ImageView expiredArrow,
            @NonNull LinearLayout expiredBlock, @NonNull ImageView falcon, @NonNull FrameLayout halo,
            @NonNull View ring, @NonNull ImageButton settingsButton, @NonNull TextView status,
            @NonNull TextView title, @NonNull TextView uptime) {
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.connectionView = connectionView;
        this.expiredArrow = expiredArrow;
        this.expiredBlock = expiredBlock;
        this.falcon = falcon;
        this.halo = halo;
        this.ring = ring;
        this.settingsButton = settingsButton;
        this.status = status;
        this.title = title;
        this.uptime = uptime;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same view bind received, typed as ConstraintLayout instead of View.
        return rootView;
    }
}

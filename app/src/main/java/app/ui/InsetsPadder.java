package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a bottom-sheet's content root by the bottom window inset so the views at the bottom
 * of the sheet are not drawn under that inset area.
 */
public final class InsetsPadder {

    public static final InsetsPadder instance = new InsetsPadder();

    private InsetsPadder() {}

    /**
     * Adds the bottom window inset to {@code content}'s bottom padding as it was when this
     * method was called.
     */
    public void padContentForInsets(View content) {
        // The base padding is captured once, so repeated inset passes add the inset to the same
        // base instead of growing the padding each time.
        int basePadBottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) ->
                applyBottomInset(basePadBottom, v, insets));
        // Requests a pass so the listener runs even if insets were already dispatched before it
        // was set.
        ViewCompat.requestApplyInsets(content);
    }

    /** Sets the bottom padding to the base padding plus the bottom inset; the insets are not consumed. */
    private static WindowInsetsCompat applyBottomInset(int basePadBottom, View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                basePadBottom + bars.bottom);
        // Insets are returned unconsumed so child views can still react to them.
        return insets;
    }
}

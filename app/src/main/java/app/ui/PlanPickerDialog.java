package app.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.wellenex.app.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import app.catalog.SubscriptionApi.Plan;


/**
 * Bottom-sheet plan picker. Each row shows the plan title, the number of days with an optional
 * subtitle, and the price in ₽. Tapping a row dismisses the sheet and passes the plan together
 * with the {@code newCard} flag to {@code onPick}.
 */
public final class PlanPickerDialog {

    public static final PlanPickerDialog instance = new PlanPickerDialog();

    private PlanPickerDialog() {}

    /**
     * Does nothing when {@code plans} is empty.
     *
     * @param plans        plans to list, one row each.
     * @param newCard      flag passed back to {@code onPick} with the picked plan.
     * @param onPick       fired once the user taps a row.
     */
    public void showPlanPicker(Activity activity, List<Plan> plans, boolean newCard,
                               Function2<Plan, Boolean, Unit> onPick) {
        if (plans.isEmpty()) return;
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.plan_picker_sheet, null);
        LinearLayout container = view.findViewById(R.id.planList);
        view.findViewById(R.id.closeButton)
                .setOnClickListener(v -> dismissSheet(sheet, v));
        for (Plan p : plans) {
            View row = activity.getLayoutInflater()
                    .inflate(R.layout.plan_row, container, false);
            TextView titleView = row.findViewById(R.id.planTitle);
            titleView.setText(p.getTitle());
            TextView daysView = row.findViewById(R.id.planDays);
            String daysWord = russianDayWord(p.getDays());
            String subtitle = p.getSubtitle();
            // A subtitle that is null or blank gets no separator, so the row never
            // ends in a bare " · ".
            String suffix = (subtitle != null && !StringsKt.isBlank(subtitle)) ? " · " + subtitle : "";
            // Example: 30 days with subtitle "Пробный" gives "на 30 дней · Пробный".
            daysView.setText("на " + p.getDays() + " " + daysWord + suffix);
            TextView priceView = row.findViewById(R.id.planPrice);
            // The price is shown exactly as the plan holds it, followed by a space and the rouble
            // sign, with no rounding or grouping.
            priceView.setText(p.getPrice() + " ₽");
            // Highlighted plan: accent text colour and a tinted, outlined card.
            if (p.getPro()) {
                daysView.setTextColor(ContextCompat.getColor(activity, R.color.accent));
                GradientDrawable ring = new GradientDrawable();
                ring.setShape(GradientDrawable.RECTANGLE);
                // Radius and stroke width are given in dp and scaled by density; on a 3.0 density
                // screen the radius is 42 px and the stroke 3 px.
                ring.setCornerRadius(14 * activity.getResources().getDisplayMetrics().density);
                // Colours are ARGB: the fill uses a low alpha byte (0x1F) and the stroke a higher
                // one (0x73) over the same RGB, so the ring stands out from the fill.
                ring.setColor(0x1FF5C40F);
                ring.setStroke((int) (1 * activity.getResources().getDisplayMetrics().density), 0x73F5C40F);
                row.setBackground(ring);
            }
            // The plan and flag are captured per row, so each row reports its own plan.
            row.setOnClickListener(v -> pickPlan(sheet, onPick, p, newCard, v));
            container.addView(row);
        }
        sheet.setContentView(view);
        InsetsPadder.instance.padContentForInsets(view);
        BottomSheetBehavior<?> behavior = sheet.getBehavior();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);
        sheet.show();
    }

    /** Russian plural of "day" for {@code n}: 1 → "день", 2 → "дня", 5 → "дней", 11 → "дней". */
    private String russianDayWord(int n) {
        int mod100 = n % 100;
        // 11 to 14 take the genitive plural whatever the last digit is: 12 → "дней", not "дня";
        // 112 → "дней".
        if (mod100 >= 11 && mod100 < 15) return "дней";
        int mod10 = n % 10;
        if (mod10 == 1) return "день";
        if (mod10 >= 2 && mod10 <= 4) return "дня";
        return "дней";
    }

    // ── click handlers ──────────

    private static void dismissSheet(BottomSheetDialog sheet, View v) {
        sheet.dismiss();
    }

    private static void pickPlan(BottomSheetDialog sheet,
                                 Function2<Plan, Boolean, Unit> onPick,
                                 Plan p, boolean newCard, View v) {
        // The sheet is dismissed before onPick runs, so a callback that opens another sheet is not
        // stacked on this one.
        sheet.dismiss();
        onPick.invoke(p, newCard);
    }
}

/*
 * Offers a choice of screen densities in a radio-button dialog and applies the one picked.
 * showDialog calls loadOptions, which stores the display metrics in the metrics field and records
 * the option at the current density in currentOption. It returns a filtered list sorted by
 * descending dpi, and each option becomes a radio button tagged with its UiScaleOption. On OK,
 * applySelection reads the checked button's tag and compares it with the same metrics and
 * currentOption, so it depends on showDialog having run first. A real change is saved as the user
 * density, may switch list mode, and schedules a configuration restart.
 */
package com.ixtavex.ypos.terminal.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UiScaleDialogShower {

    /**
     * Fragment that supplies the Context and is handed the built dialog through processDialog
     * before it is shown.
     */
    private final BaseFragment host;
    /**
     * Option at the device's current density, set by loadOptions; null until loadOptions has run.
     */
    private UiScaleOption currentOption;
    /**
     * Display metrics captured by loadOptions; applySelection uses them to tell whether the chosen
     * dpi differs from the one in effect.
     */
    private DisplayMetrics metrics;


    public UiScaleDialogShower(BaseFragment host) {
        this.host = host;
    }


    public void showDialog() {
        Context context = host.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.uiscale_v, null, false);

        RadioGroup radioGroup = layout.findViewById(R.id.radioGroup);

        List<UiScaleOption> options = loadOptions();
        for (UiScaleOption option : options) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.uiscale_li, radioGroup, false);
            radioButton.setText(option.describe(context));
            radioGroup.addView(radioButton);

            // At most one option has isCurrent set, because loadOptions never adds a dpi twice; if
            // that option was dropped by the width filter, no button starts checked.
            if (option.isCurrent) {
                radioButton.setChecked(true);
            }

            // The tag carries the option itself, so applySelection recovers it from the checked
            // button without keeping a parallel index.
            radioButton.setTag(option);
        }
        radioGroup.requestLayout();

        androidx.appcompat.app.AlertDialog dialog = new DialogHelper.DialogBuilder(context)
                .setCustomView(layout)
                .setWidth(290)
                .setHeight(-2)
                .setNegativeButton(R.string.cancel_button_text, (dialogInterface, i) -> ignoreClick(dialogInterface, i))
                .setPositiveButton(R.string.ok_button_text, (dialogInterface, i) -> applySelection(radioGroup, dialogInterface, i))
                .create();
        host.processDialog(dialog);
        dialog.show();
    }


    private void applySelection(RadioGroup radioGroup, DialogInterface dialogInterface, int i) {
        UiScaleOption selectedOption = null;
        // Walks all children; if none is checked, selectedOption stays null and the click is
        // ignored below.
        for (int index = 0; index < radioGroup.getChildCount(); index++) {
            if (((RadioButton) radioGroup.getChildAt(index)).isChecked()) {
                selectedOption = (UiScaleOption) radioGroup.getChildAt(index).getTag();
            }
        }

        // Choosing the density already in effect changes nothing and only logs; for example,
        // picking 480 on a 480 dpi display.
        if (selectedOption == null || selectedOption.dpi == metrics.densityDpi) {
            AppLogger.logDebug("UserInterfaceScaleDialogShower", "Ok button click ignored, nothing changed");
        } else if (BuildFlags.isKiosk() && !selectedOption.isTablet) {
            ErrorHandler.createFailDialog(PosFail.fromType(PosFailType.PHONE_SCALE_NOT_SUPPORTED_IN_KIOSK_MODE));
        } else {
            AppSettings.setUserDensityDpi(selectedOption.dpi);
            // List mode is switched only when the choice crosses the phone/tablet boundary, for
            // example from sw360 at 480 dpi to sw811 at 213 dpi on a 1080x1920 panel.
            if (currentOption != null && currentOption.isTablet != selectedOption.isTablet) {
                AppSettings.switchToListMode(selectedOption.isTablet);
            }
            PosAccount.scheduleConfigRestart();
        }
    }


    /**
     * Cancel handler; it takes no action, so no setting changes.
     */
    private static void ignoreClick(DialogInterface dialogInterface, int i) {
    }


    private List<UiScaleOption> loadOptions() {
        List<UiScaleOption> options = new ArrayList<>();

        // Stored in the field as a side effect, which applySelection later relies on.
        metrics = host.getContext().getResources().getDisplayMetrics();
        int standardDensityDpi = AppSettings.getStandardDensityDpi();

        // Fixed candidate densities; their order here does not matter because the list is sorted
        // further down.
        options.add(new UiScaleOption(metrics, 100));
        options.add(new UiScaleOption(metrics, 120));
        options.add(new UiScaleOption(metrics, 140));
        options.add(new UiScaleOption(metrics, 160));
        options.add(new UiScaleOption(metrics, 186));
        options.add(new UiScaleOption(metrics, 213));
        options.add(new UiScaleOption(metrics, 240));
        options.add(new UiScaleOption(metrics, 260));
        options.add(new UiScaleOption(metrics, 280));
        options.add(new UiScaleOption(metrics, 300));
        options.add(new UiScaleOption(metrics, 320));
        options.add(new UiScaleOption(metrics, 340));
        options.add(new UiScaleOption(metrics, 360));
        options.add(new UiScaleOption(metrics, 400));
        options.add(new UiScaleOption(metrics, 420));
        options.add(new UiScaleOption(metrics, 480));
        options.add(new UiScaleOption(metrics, 560));
        options.add(new UiScaleOption(metrics, 640));

        boolean currentDensityDpiIncluded = false;
        boolean preferredDensityDpiIncluded = false;

        for (UiScaleOption option : options) {
            if (option.dpi == metrics.densityDpi) {
                currentDensityDpiIncluded = true;
            }
            if (option.dpi == standardDensityDpi) {
                preferredDensityDpiIncluded = true;
            }
        }

        // Adds an option for the density the display reports, so the active setting is in the list
        // before filtering.
        if (!currentDensityDpiIncluded) {
            options.add(defaultOption(host));
        }

        // The standard density is added only when missing and different from the current one; when
        // the two are equal, the option added just above already covers it, so no dpi appears
        // twice.
        if (!preferredDensityDpiIncluded && standardDensityDpi != metrics.densityDpi) {
            options.add(new UiScaleOption(metrics, standardDensityDpi));
        }

        UiScaleOption preferredOption = null;
        List<UiScaleOption> optionsToRemove = new ArrayList<>();
        for (UiScaleOption uiScaleOption : options) {
            if (uiScaleOption.dpi == standardDensityDpi) {
                uiScaleOption.isPreferred = true;
                preferredOption = uiScaleOption;
            }
            if (uiScaleOption.dpi == metrics.densityDpi) {
                uiScaleOption.isCurrent = true;
                currentOption = uiScaleOption;
            }
            // scales leaving less than 320dp of smallest width are dropped
            if (uiScaleOption.smallestWidthDp < 320) {
                // On a 1080x1920 display, 560 dpi gives density 3.5 and sw308, so that option is
                // removed.
                optionsToRemove.add(uiScaleOption);
            }
        }
        options.removeAll(optionsToRemove);

        // Descending dpi orders the list from the largest UI, which has the smallest sw, to the
        // smallest UI.
        Collections.sort(options, UiScaleDialogShower::compareByDpiDesc);

        // keep only the options within five positions of the preferred one
        if (preferredOption != null) {
            optionsToRemove.clear();
            // Positions are taken after the filter and the sort; with the preferred option at
            // index 7, only indexes 2 to 12 survive, so at most eleven options remain.
            int preferredOptionIndex = options.indexOf(preferredOption);
            for (int index = 0; index < options.size(); index++) {
                int distance = Math.abs(index - preferredOptionIndex);
                if (distance > 5) {
                    optionsToRemove.add(options.get(index));
                }
            }
        }

        // When no option matched the standard density, optionsToRemove holds only entries removed
        // earlier, so this call removes nothing more.
        options.removeAll(optionsToRemove);

        return options;
    }


    private static int compareByDpiDesc(UiScaleOption l, UiScaleOption r) {
        // The arguments are swapped so the highest dpi sorts first; Integer.compare avoids the
        // overflow a subtraction could hit.
        return Integer.compare(r.dpi, l.dpi);
    }


    /**
     * Builds an option for the density the display currently reports; loadOptions uses it when
     * that density is not one of the fixed candidates.
     */
    public static UiScaleOption defaultOption(BaseFragment baseFragment) {
        DisplayMetrics displayMetrics = baseFragment.getContext().getResources().getDisplayMetrics();
        return new UiScaleOption(displayMetrics, displayMetrics.densityDpi);
    }
}

/*
 * Builds one check box per option in a vertical list and keeps each option's selected flag in step
 * through the box's change listener, which reads the shared boxes list. Boxes take the option's
 * flag before the listener is attached, so the initial values stand as they are, even above
 * maxSelected.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixtavex.ypos.terminal.common.misc.TitledOption;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list of check boxes, one per option, writing each choice into the option's selected
 * flag. maxSelected caps how many may be checked (-1: no cap); singleChoice unchecks the others
 * when one is checked.
 */
public class MultiSelectView extends ScrollView {

    private final List<CheckBox> boxes = new ArrayList<>();

    public MultiSelectView(Context context, List<? extends TitledOption<?>> options, int maxSelected, boolean singleChoice) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list);
        for (TitledOption<?> option : options) {
            CheckBox box = new CheckBox(context);
            box.setText(option.label);
            box.setChecked(option.selected);
            box.setOnCheckedChangeListener((button, checked) -> {
                // In single choice, unchecking the others fires their own listeners, which clear
                // their options; maxSelected is not checked on this path.
                if (checked && singleChoice) {
                    for (int i = 0; i < boxes.size(); i++) {
                        if (boxes.get(i) != button && boxes.get(i).isChecked()) {
                            boxes.get(i).setChecked(false);
                        }
                    }
                } else if (checked && maxSelected >= 0 && checkedCount() > maxSelected) {
                    // The count already includes this box, so with a cap of 2 the third check is
                    // reverted; the revert fires this listener with false, which clears the flag,
                    // and return keeps it from being set.
                    button.setChecked(false);
                    return;
                }
                option.selected = checked;
            });
            boxes.add(box);
            list.addView(box);
        }
    }

    private int checkedCount() {
        int count = 0;
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                count++;
            }
        }
        return count;
    }
}

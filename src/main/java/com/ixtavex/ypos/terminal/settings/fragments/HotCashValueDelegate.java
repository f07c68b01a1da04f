/*
 * Drives the numeric dialog that edits one hot cash button value, chosen by index. The dialog
 * accepts only whole numbers and preselects the initial text. onFinish validates, caps and stores
 * the value, then repopulates the owner's settings list.
 */
package com.ixtavex.ypos.terminal.settings.fragments;

import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;

class HotCashValueDelegate extends EditTextDialogDelegate {

    final SettingsFragment owner;
    final String initialText;
    final int currentValue;
    final int index;


    HotCashValueDelegate(SettingsFragment owner, String initialText, int currentValue, int index) {
        this.owner = owner;
        this.initialText = initialText;
        this.currentValue = currentValue;
        this.index = index;
    }


    @Override
    public String getTitle() {
        return owner.getString(com.ixtavex.ypos.terminal.R.string.hot_cash_value);
    }


    @Override
    public String getInitialText() {
        return initialText;
    }


    @Override
    public boolean numbersOnly() {
        return true;
    }


    @Override
    public boolean allowDecimalNumbers() {
        return false;
    }


    @Override
    public boolean selectInitialText() {
        return true;
    }


    @Override
    public void onFinish(String result) {
        try {
            int newValue = Integer.parseInt(result);
            // An unchanged value skips validation and storage entirely.
            if (newValue != currentValue) {
                // Zero or negative values throw into the catch below, so an error dialog is shown
                // and nothing is saved.
                if (newValue <= 0) {
                    throw new PosFailThrowable(PosFailType.INVALID_HOT_CASH_BUTTON_VALUE);
                }
                // Values above one million are capped after a notice; for example, 2500000 is
                // saved as 1000000.
                if (newValue > 1000000) {
                    ErrorHandler.createFailDialog(PosFail.fromType(PosFailType.HOT_CASH_VALUE_ROUNDED_TO_1M));
                    newValue = 1000000;
                }
                AppSettings.setHotCashValue(index, newValue);
                owner.populateItems(owner.settingsAdapter);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            ErrorHandler.createErrorDialog(e);
        }
    }
}

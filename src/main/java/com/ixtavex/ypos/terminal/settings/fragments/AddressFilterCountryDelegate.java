/*
 * Drives the text dialog that edits the address filter country code. The dialog is seeded with
 * BuildFlags.getTerminalName() through Utilities.firstNonNull, with an empty-string fallback. On
 * finish, the text is upper-cased and saved, and the owner's settings list is rebuilt through
 * populateItems.
 */
package com.ixtavex.ypos.terminal.settings.fragments;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;

import java.util.Locale;

class AddressFilterCountryDelegate extends EditTextDialogDelegate {

    final TableCellAdapter adapter;
    final SettingsFragment owner;


    AddressFilterCountryDelegate(SettingsFragment owner, TableCellAdapter adapter) {
        this.owner = owner;
        this.adapter = adapter;
    }


    @Override
    public String getInitialText() {
        return Utilities.firstNonNull(BuildFlags.getTerminalName(), "");
    }


    @Override
    public String getTitle() {
        return owner.getString(R.string.address_filter_country_code);
    }


    @Override
    public void onFinish(String result) {
        // Locale.ROOT keeps upper-casing independent of the device locale; under Turkish rules,
        // for example, i would become a dotted capital.
        AppSettings.setAddressFilterCountryCode(result.toUpperCase(Locale.ROOT));
        owner.populateItems(adapter);
    }
}

/*
 * Opens the reports screen in a drawer layout without a toolbar and hands an optional report id
 * and cash-drawer act, taken from the intent extras, to ReportsFragment.
 */
package com.ixtavex.ypos.terminal.reports.activities;

import android.os.Bundle;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class ReportsActivity extends DrawerActivity {
	
	@Override
	protected BaseFragment createContentFragment() {
		Bundle extras = getIntent().getExtras();		
		String reportId = null;
		CashDrawerItem.CashDrawerAct cashDrawerAct = null;
		// With no extras at all, both values stay null and the fragment is still created with
		// them.
		if (extras != null) {
			reportId	   = extras.getString("EXTRA_REPORT_ID", null);
			// getSerializable returns null when the key is absent, and the cast lets that null
			// through.
			cashDrawerAct  = (CashDrawerItem.CashDrawerAct) extras.getSerializable("EXTRA_CASH_DRAWER_ACT");
		}
		
		return ReportsFragment.Companion.newInstance(reportId, cashDrawerAct);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.main_a_without_toolbar;
	}

}

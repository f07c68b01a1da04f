/*
 * Hosts CropPhotoFragment as its content fragment and supplies a layout with neither navigation
 * nor toolbar, handing both to BaseActivity through two overrides.
 */
package com.ixtavex.ypos.terminal.common.activities;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.fragments.CropPhotoFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class CropPhotoActivity extends BaseActivity {

    @Override
    protected BaseFragment createContentFragment() {
        return CropPhotoFragment.newInstance();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_no_nav_no_toolbar;
    }
}

/*
 * Base for inventory item list screens shown inside the act fragment. On creation it takes the
 * presenter from the parent, then hides the toolbar on tablets or installs it through the drawer
 * activity on phones. It also listens for act changes and builds a phone toolbar holding an
 * optional search button, an item counter and an add button. Each act change raised by this
 * presenter redraws the counter with the number of positions in the act info. Subclasses can drop
 * the counter through shouldShowCartButton, and get the search button only when they are an
 * InventoryItemsFragment.
 */
package com.ixtavex.ypos.terminal.inventory.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.InventoryAct;
import com.ixtavex.ypos.terminal.core.models.InventoryActInfo;
import com.ixtavex.ypos.terminal.inventory.InventoryDataSource;

import java.util.ArrayList;
import java.util.List;

public abstract class InventoryItemsBaseFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    @BindView(R.id.app_toolbar)
    Toolbar toolbar;
    @BindView(R.id.content_ui)
    View contentUi;
    @BindView(R.id.cart_button)
    Button cartButton;

    private ImageView searchButton;
    private View addButtonView;
    /**
     * Set in onViewCreated and read by the notification handler and the add menu, so neither works
     * before the view exists.
     */
    protected InventoryDataSource inventoryPresenter;
    private TextView cartText;

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        rootView.setPadding(0, 0, 0, 0);

        inventoryPresenter = getInventoryParent().getPresenter();

        if (DeviceUtils.isTablet()) {
            hideToolbar(rootView, toolbar, contentUi);
        } else {
            ((DrawerActivity) getActivity()).setupToolbar(toolbar, false, this);
        }

        ViewUtils.setupButton(cartButton);

        observe(this, NotificationCenter.inventoryActChanged);

        // Draws the toolbar and counter once at start, before any change notification arrives.
        updateCartButton(inventoryPresenter.getAct(), inventoryPresenter.getActInfo());
    }

    public InventoryActFragment getInventoryParent() {
        // Assumes the direct parent is the act fragment; the cast throws otherwise.
        return (InventoryActFragment) getParentFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these two lets updateCartButton build the toolbar buttons again for the next
        // view.
        cartText = null;
        addButtonView = null;
    }

    protected void updateCartButton(InventoryAct act, InventoryActInfo actInfo) {
        // On tablets the toolbar is hidden, so nothing is built or counted.
        if (DeviceUtils.isTablet())
            return;

        // The toolbar buttons are built only on the first call.
        if (cartText == null && addButtonView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if (shouldShowCartButton())
                cartText = (TextView) inflater.inflate(R.layout.restaurants_toolbar_cart_button, null);

            LinearLayout toolbarArea = (LinearLayout) toolbar.findViewById(R.id.toolbarArea);

            // Clears whatever the area held before these buttons are added.
            toolbarArea.removeAllViews();

            toolbarArea.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

            if (this instanceof InventoryItemsFragment) {
                searchButton = (ImageView) inflater.inflate(R.layout.toolbar_button_modern, toolbarArea, false);
                searchButton.setImageResource(R.drawable.ic_search_black_24dp);
                searchButton.setOnClickListener(this::onSearchClick);
                toolbarArea.addView(searchButton);
            }

            if (cartText != null) {
                toolbarArea.addView(cartText);
                cartText.setOnClickListener(this::onCartClick);
            }

            // The add button is always created, so it alone stops the build from repeating when
            // the counter view is turned off.
            addButtonView = inflater.inflate(R.layout.toolbar_button_modern, toolbarArea, false);

            toolbarArea.addView(addButtonView);

            addButtonView.setOnClickListener(this::showAddMenu);
        }

        String digitCount = " (0)";

        // A null act info counts as zero; for example, three positions give " (3)" and none give "
        // (0)".
        int actSize = actInfo != null ? Utilities.sizeOf(actInfo.positions) : 0;

        if (actSize > 0)
            digitCount = " (" + actSize + ")";

        if (cartText != null)
            cartText.setText(digitCount);
    }

    private void onSearchClick(View view) {
        getInventoryParent().toggleCartPane(true);
    }

    private void onCartClick(View view) {
        getInventoryParent().popAllChildFragments();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.inventoryActChanged) {
            // Only changes from this fragment's own presenter redraw the counter; the identity
            // check ignores notifications from any other source.
            Object source = args[0];
            if (source == inventoryPresenter) {
                updateCartButton(inventoryPresenter.getAct(), inventoryPresenter.getActInfo());
            }
        }
    }

    private void showAddMenu(View view) {
        List<DialogOptions> options = new ArrayList<>();

        // A read-only act offers no actions, so a toast appears instead of an empty menu.
        if (!inventoryPresenter.isReadOnly())
            options.add(new DialogOptions(getString(R.string.create_new_item), this::onCreateItemClick));

        if (options.isEmpty()) {
            Toaster.showShort(getActivity(), R.string.no_available_actions, new Object[0]);
        } else {
            AlertDialogHelper.showPopupMenu(options, view, getActivity());
        }
    }

    private void onCreateItemClick(DialogInterface dialog) {
        inventoryPresenter.clearSelection();
    }

    public InventoryDataSource getInventory() {
        return inventoryPresenter;
    }

    /**
     * Subclasses return false to leave the counter view out of the toolbar.
     */
    protected boolean shouldShowCartButton() {
        return true;
    }

}

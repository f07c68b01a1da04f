/*
 * Shows the items of the category currently selected in the inventory presenter as a vertical grid
 * and switches between an empty view and the list. The arguments set in newInstance are read back
 * in onViewCreated, which builds the state controller, picks the column count and finally calls
 * setCategory to fill the list. In search mode it also attaches a scroll listener and places a
 * header child fragment in the header pane. setCategory can be called again later to swap the
 * shown items while keeping the same adapter.
 */
package com.ixtavex.ypos.terminal.inventory.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory;
import com.ixtavex.ypos.terminal.inventory.adapter.InventoryItemAdapter;

public class InventoryItemsFragment extends InventoryItemsBaseFragment implements NotificationCenter.NotificationObserver
    {
    private UiStateController stateSwitcher;
    private RecyclerView itemsList;
    private Button cartButton;
    private InventoryItemAdapter adapter;

    private FragmentManager.OnBackStackChangedListener backStackListener;
    private boolean searchMode;

    private InventoryCatalogItemsCategory category;

    /**
     * Creates the fragment with its layout and search mode arguments.
     *
     * @param searchMode Whether the fragment is shown in search mode
     * @return The fragment object ready to be added and displayed
     */
    public static BaseFragment newInstance(boolean searchMode)
        {
        // The arguments carry the layout id and the search flag; onViewCreated reads the flag back
        // under the same "EXTRA_SEARCH_MODE" key, so the two keys must stay identical.
        final InventoryItemsFragment frag = new InventoryItemsFragment();

        final Bundle b = new Bundle();
        b.putInt("layoutIdArg", R.layout.restaurants_f_menu_items);
        b.putBoolean("EXTRA_SEARCH_MODE", searchMode);
        frag.setArguments(b);

        return frag;
        }

    @Override
    protected void onViewBind(View v)
        {
        cartButton = (Button) findView(R.id.menu_cartButton);
        itemsList = (RecyclerView) findView(R.id.restaurantMenuItemsList);

        // Clicks on the cart button go to showAddMenu, which ignores the clicked view.
        onClick(R.id.menu_cartButton, InventoryItemsFragment::showAddMenu);
        }

    private static void showAddMenu(final View view)
        {
        Utilities.initialize();
        }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
        {
        super.onViewCreated(view, savedInstanceState);

        View loadingView = view.findViewById(R.id.loading_ui);
        stateSwitcher = new UiStateController.Builder().contentView(view.findViewById(R.id.content_ui)).emptyView(view.findViewById(R.id.empty_ui)).loadingView(loadingView).build();

        // getArguments() is dereferenced directly, so the fragment must be created through
        // newInstance or be given an equivalent bundle.
        searchMode = getArguments().getBoolean("EXTRA_SEARCH_MODE");

        // The title is changed only when a category is selected; a null category still reaches
        // setCategory below, which then shows the empty view.
        category = inventoryPresenter.getSelectedCategory();

        if (category != null)
            {
            getActivity().setTitle(category.getNameSafe());
            }

        itemsList.setHasFixedSize(true);

        if (searchMode)
            {
            itemsList.addOnScrollListener(new BaseFragment.ScrollListener());

            BaseFragment headerFragment = ActHeaderFragment.newInstance();
            // The header fragment's own log tag is used as its fragment tag;
            // commitAllowingStateLoss lets the replace go through even after the activity state is
            // saved.
            getChildFragmentManager().beginTransaction().replace(R.id.header_pane, headerFragment, headerFragment.getLogTag()).commitAllowingStateLoss();
            }

        int columnCount;

        // Tablets take the column count from settings; every other device gets 2 columns.
        if (DeviceUtils.isTablet())
            {
            columnCount = AppSettings.getTabletMenuItemsColCount();
            }
        else
            {
            columnCount = 2;
            }

        itemsList.setLayoutManager(new GridLayoutManager(getActivity(), columnCount, GridLayoutManager.VERTICAL, false));

        // The cast requires the loading view to sit in a FrameLayout; the 100 dp bottom margin is
        // converted to pixels for the current density.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
        lp.bottomMargin = DeviceUtils.dpToPx(100.0F);
        loadingView.setLayoutParams(lp);

        ViewUtils.setupRecyclerView(itemsList);

        setCategory(category);
        }

    @Override
    public void onDestroyView()
        {
        super.onDestroyView();

        // The listener is removed from the activity's fragment manager and cleared, so a later
        // onDestroyView skips this block.
        if (backStackListener != null)
            {
            getBaseActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
            }
        }

    /**
     * Requires onViewCreated to have run, because stateSwitcher and itemsList are used without
     * null checks. A null category or one with no items shows the empty view. Otherwise the
     * adapter is created once with stable ids, and each later call only replaces its items.
     */
    public void setCategory(final InventoryCatalogItemsCategory category)
        {
        this.category = category;

        if (this.category == null || Utilities.isEmptyCollection(this.category.items))
            {
            stateSwitcher.showEmpty();
            }
        else
            {
            if (adapter == null)
                {
                adapter = new InventoryItemAdapter(inventoryPresenter, this);
                adapter.setHasStableIds(true);
                itemsList.setAdapter(adapter);
                }

            adapter.setItems(this.category.items);
            stateSwitcher.showContent();
            }
        }

    @Override
    public void didReceivedNotification(final int id, final Object... args)
        {
        // Not interested in any notifications
        super.didReceivedNotification(id, args);
        }

    public boolean isSearchMode()
        {
        return searchMode;
        }

    @Override
    public String getLogTag()
        {
        return "InventoryItemsFragment";
        }

    }

/*
 * Hosts an inventory act screen. It reads the act and the type for a new act from its arguments
 * and creates an ActPresenter that reports back through the InventoryView methods. Child fragments
 * are laid out differently on phones and tablets. On tablets the action menu is rebuilt from
 * presenter state whenever NotificationCenter posts INVENTORY_ACT_CHANGED for this presenter.
 * Categories ticked in a searchable dialog are kept in selectedCategoryIds and exposed through
 * getItemIds. The presenter exists only after onViewCreated, so every callback and menu action
 * depends on that call having run first.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArraySet
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.ui.base.BaseFragment2
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.misc.LabeledValue
import com.ixtavex.ypos.terminal.common.misc.TitledOption
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.setBottomMargin
import com.ixtavex.ypos.terminal.common.ui.setHeight
import com.ixtavex.ypos.terminal.common.ui.setTopMargin
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.models.InventoryAct
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.InventoryCatalog
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory
import com.ixtavex.ypos.terminal.inventory.ActPresenter
import com.ixtavex.ypos.terminal.inventory.AddInventoryItemDialog
import com.ixtavex.ypos.terminal.inventory.AddItemDialog
import com.ixtavex.ypos.terminal.inventory.InventoryActDialog
import com.ixtavex.ypos.terminal.inventory.InventoryDataSource
import com.ixtavex.ypos.terminal.inventory.InventoryView
import rx.functions.Action0
import rx.functions.Action1
import rx.Single

class InventoryActFragment : BaseFragment2(), InventoryView {

    /**
     * Ids of the categories ticked in the showCatalog dialog. The reset callback replaces this
     * with a new empty set.
     */
    private var selectedCategoryIds: ArraySet<String> = ArraySet()

    /**
     * Tablet-only separators looked up in onViewCreated; on phones they stay null.
     */
    private var separatorUnderCategories: View? = null
    private var separatorUnderHeader: View? = null
    private var leftPaneSeparator: View? = null

    /**
     * True while the tablet categories pane is collapsed after a search result with an empty
     * label. It also sends showItemAmounts down its delayed, keyboard-closing path.
     */
    private var categoriesHidden: Boolean = false

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     * AddItemClickAction and ClearClickAction reach it through this fragment.
     */
    lateinit var presenter: InventoryDataSource

    override val logTag get() = TAG;

    override fun showItems(searchResult: LabeledValue<List<InventoryCatalogItem>>) {
        if (DeviceUtils.isTablet()) {
            if (presenter.actType != InventoryActType.Audit) {
                // toggle categories list
                val shouldShowCategories = !searchResult.isLabelEmpty();
                // The flag makes each transition happen once: a labelled result expands a
                // collapsed pane, and an empty label collapses an expanded one. Repeated results
                // with the same label state change nothing.
                if (shouldShowCategories && categoriesHidden) {
                    // expand categories list
                    show(view?.findViewById<View>(R.id.categories_pane))
                    show(separatorUnderCategories)
                    setTopMargin(view?.findViewById<View>(R.id.items_pane), getItemsMarginTop())
                    categoriesHidden = false;
                } else if (searchResult.isLabelEmpty() && !categoriesHidden) {
                    // check again to ignore Audit
                    if (presenter.actType != InventoryActType.Audit) {
                        // collapse categories list
                        hide(view?.findViewById<View>(R.id.categories_pane))
                        hide(separatorUnderCategories)
                        // With the categories pane hidden, the items pane sits directly under the
                        // header, so its top margin equals the header height.
                        setTopMargin(view?.findViewById<View>(R.id.items_pane), resources.getDimensionPixelSize(R.dimen.order_maker_tablet_header_height))
                        categoriesHidden = true;
                    }
                }
            }
        }

        // Audit acts receive the raw list through setCatalogItems. Other types get the list
        // wrapped in a fresh category passed to removeCategory, and a null value leaves that
        // category's items null.
        if (presenter.actType == InventoryActType.Audit) {
            presenter.setCatalogItems(searchResult.value);
        } else {
            val category = InventoryCatalogItemsCategory();
            category.items = searchResult.value?.toMutableList();
            presenter.removeCategory(category);
        }
    }

    /**
     * Returns the wide top margin when the tablet menu shows more than one category row. For
     * example, a row count of 2 selects the _wide dimension and 1 selects the normal one. It is
     * shared by onViewCreated and showItems, so expanding the pane restores the same offset the
     * layout started with.
     */
    private fun getItemsMarginTop(): Int {
        val resId: Int = if (AppSettings.getTabletMenuCategoriesRowCount() > 1)
            R.dimen.order_maker_tablet_menu_items_margin_top_wide
        else
            R.dimen.order_maker_tablet_menu_items_margin_top;

        return resources.getDimensionPixelSize(resId);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        // The !! throws if the fragment has no arguments. EXTRA_ACT holds the act as a JSON
        // string, and EXTRA_TYPE_FOR_NEW_ACT holds an optional InventoryActType.
        val args = arguments!!
        val json = args.get("EXTRA_ACT") as String?
        val act = JsonUtils.fromJson(json, InventoryAct::class.java)
        val typeForNewAct = args.getSerializable("EXTRA_TYPE_FOR_NEW_ACT") as InventoryActType?

        // create the presenter
        presenter = ActPresenter(act, typeForNewAct, this);

        // Phones show only the cart as a child fragment. Tablets place the cart, plus the
        // categories, items and header panes for non-Audit acts, in a single transaction.
        if (DeviceUtils.isPhone()) {
            val cart = ActCartFragment.newInstance()
            showChild(cart, false);
        } else {
            separatorUnderCategories = view.findViewById(R.id.separator_under_categories);
            separatorUnderHeader = view.findViewById(R.id.separator_under_header);
            leftPaneSeparator = view.findViewById(R.id.left_pane_separator);

            // With several category rows, the categories pane grows. The separator and the items
            // pane then shift down by the same margin so they stay aligned below it.
            if (AppSettings.getTabletMenuCategoriesRowCount() > 1) {
                // increase the height
                setHeight(view.findViewById(R.id.categories_pane), resources.getDimensionPixelSize(R.dimen.order_maker_menu_categories_wide));

                // adjust items top margin
                val marginTop = getItemsMarginTop();
                setTopMargin(separatorUnderCategories, marginTop);
                setTopMargin(view.findViewById(R.id.items_pane), marginTop);
            }

            // "store" the child fragments
            val cartFragment = ActCartFragment.newInstance()
            val headerFragment = ActHeaderFragment.newInstance()
            val categoriesFragment = InventoryCategoriesFragment.newInstance()
            val itemsFragment = InventoryItemsFragment.newInstance(false)

            val ft = childFragmentManager.beginTransaction()
                    .replace(R.id.left_pane, cartFragment, cartFragment.logTag)
            // Audit acts get only the cart pane; the other containers stay empty and are reshaped
            // further down.
            if (presenter.actType == InventoryActType.Audit) {
                // don't add the items and categories panes
            } else {
                ft // add categories and items lists
                        .replace(R.id.categories_pane, categoriesFragment, categoriesFragment.logTag)
                        .replace(R.id.items_pane, itemsFragment, itemsFragment.logTag)
                        // add header
                        .replace(R.id.header_pane, headerFragment, headerFragment.logTag)
            }

            // remove fragment container if it was there already
            val fragmentContainer = childFragmentManager.findFragmentById(R.id.fragmentContainer)
            // An existing fragmentContainer child is removed in the same commit as the
            // replacements.
            if (fragmentContainer != null) {
                ft.remove(fragmentContainer);
            }

            ft.commit()
        }

        // For Audit on tablets, the left pane is widened to full width with zero top and bottom
        // margins. All three separators are hidden because no neighbouring panes are shown.
        if (DeviceUtils.isTablet()) {
            if (presenter.actType == InventoryActType.Audit) {
                val params = view.findViewById<View>(R.id.left_pane)?.layoutParams
                params?.width = ViewGroup.LayoutParams.MATCH_PARENT
                view.findViewById<View>(R.id.left_pane)?.layoutParams = params
                setTopMargin(view.findViewById<View>(R.id.left_pane), 0)
                setBottomMargin(view.findViewById<View>(R.id.left_pane), 0)
                leftPaneSeparator?.visibility = View.GONE
                separatorUnderCategories?.visibility = View.GONE
                separatorUnderHeader?.visibility = View.GONE
            }
        }

        // Builds the menu from the initial presenter state; later changes arrive through the
        // observer registered below.
        updateActionMenu();

        // refresh the action menu when this view's presenter posts a change
        this.observe(object : NotificationCenter.NotificationObserver {
            override fun didReceivedNotification(notificationId: Int, objects: Array<Any?>) {
                // The first notification object is compared with this fragment's presenter.
                // Changes posted by other presenters therefore leave this menu alone.
                if (objects[0] != presenter) {
                    return;
                }

                updateActionMenu();
            }
        }, NotificationCenter.INVENTORY_ACT_CHANGED);
    }

    /**
     * Tablet-only; each call rebuilds both the popup and the action items from presenter flags.
     * While the presenter is loading, the popup offers save, and also save and apply unless the
     * act is Audit. These call loadCatalog with false and true respectively. Add appears unless
     * the act is read-only, and clear appears unless the act is open. The menu is hidden only when
     * both lists end up empty.
     */
    private fun updateActionMenu() {
        if (DeviceUtils.isTablet()) {
            val popupOptions = ArrayList<DialogOptions>(2);

            if (presenter.isLoading) {
                if (presenter.actType != InventoryActType.Audit) {
                    popupOptions.add(DialogOptions(getString(R.string.save_and_apply), Action1<DialogInterface> { presenter.loadCatalog(true, null) }));
                }
                popupOptions.add(DialogOptions(getString(R.string.save), Action1<DialogInterface> { presenter.loadCatalog(false, null) }));
            }

            getBaseActivity().showPopup(popupOptions, 0, dpToPx(240), dpToPx(180));

            val actionItemOptions = ArrayList<DialogOptions>()

            if (!presenter.isReadOnly) {
                // The list passed to the action is the same list later handed to setActionItems.
                actionItemOptions.add(DialogOptions(getString(R.string.add), R.drawable.ic_plus_wo_circle_24, AddItemClickAction(actionItemOptions, this)))
            }

            if (!presenter.isActOpen) {
                actionItemOptions.add(DialogOptions(getString(R.string.clear), R.drawable.ic_delete_24, ClearClickAction(actionItemOptions, this)))
            }

            getBaseActivity().setActionItems(actionItemOptions, true)

            if (actionItemOptions.isEmpty() && popupOptions.isEmpty()) {
                getBaseActivity().hideActionMenu()
            }
        }
    }

    /**
     * Resolves a barcode through AddInventoryItemDialog, built with the presenter's item creation
     * info. The returned Single is the one from that dialog's createItem.
     */
    override fun findItem(barcode: String?): Single<InventoryCatalogItem> = AddInventoryItemDialog(this, barcode, presenter.getItemCreationInfo()).createItem()

    /**
     * Delegates to ErrorHandler.createErrorDialog, whose return value is discarded here.
     */
    override fun showError(throwable: Throwable) {
        ErrorHandler.createErrorDialog(throwable)
    }

    fun showCategories(): Unit = replaceChild(InventoryCategoriesFragment.newInstance())

    /**
     * On tablets, or on phones when the items list is in search mode, the existing items fragment
     * switches to the category and the categories fragment refreshes. Otherwise a new items
     * fragment replaces the current child. Both fragments are found by tag, and either step is
     * skipped when its lookup returns null.
     */
    override fun showCategory(cat: InventoryCatalogItemsCategory) {
        var itemsFragment: InventoryItemsFragment? = findFragmentByTag("InventoryItemsFragment") as InventoryItemsFragment?
        if (DeviceUtils.isTablet() || (itemsFragment != null && itemsFragment.isSearchMode)) {
            itemsFragment?.setCategory(cat)
            val categoriesFragment: InventoryCategoriesFragment? = findFragmentByTag(InventoryCategoriesFragment.TAG) as InventoryCategoriesFragment?
            categoriesFragment?.refreshItems()
        } else {
            replaceChild(InventoryItemsFragment.newInstance(false))
        }
    }

    /**
     * Forwards the items to the cart fragment found by its tag; nothing happens if that fragment
     * is not attached.
     */
    override fun showItemList(items: List<InventoryCatalogItem>) {
        val fragment: ActCartFragment? = findFragmentByTag("ActCartFragment") as ActCartFragment?
        fragment?.let {
            fragment.setCatalogItems(items)
        }
    }

    /**
     * The dialog opens immediately only when three things hold: the categories pane is visible,
     * the current child is not an items fragment in search mode, and keepKeyboardOpen is false. In
     * every other case the keyboard is closed and the dialog is posted 100 ms later. For example,
     * a search-mode items fragment always takes the delayed path.
     */
    override fun showItemAmounts(item: InventoryCatalogItem?, positionInfo: InventoryActPositionInfo?, keepKeyboardOpen: Boolean) {
        val action = {
            AddItemDialog(this, presenter, item, positionInfo).showDialog()
        }
        if (!categoriesHidden) {
            val itemsFragment = (currentFragment() as? InventoryItemsFragment)
            if ((itemsFragment == null || !itemsFragment.isSearchMode) && !keepKeyboardOpen) {
                action()
                return
            }
        }

        // close the keyboard first and show the dialog after a short delay
        hackyCloseKeyboard()
        ThreadUtils.postDelayed(action, 100)
    }

    /**
     * Showing pushes an items fragment created with true; hiding pops whichever child is on top.
     */
    fun toggleCartPane(shouldShow: Boolean) {
        if (shouldShow) {
            replaceChild(InventoryItemsFragment.newInstance(true));
        } else {
            popChildFragment();
        }
    }

    /**
     * Only shows messageId as a toast through Toaster.
     */
    override fun setSelectedPosition(messageId: Int) = Toaster.show(context, messageId)

    /**
     * Finishes the hosting activity. When the fragment has no activity, FinishActLambda logs and
     * reports the failure instead.
     */
    override fun showEmpty(): Unit = activity?.finish() ?: run(FinishActLambda)

    override fun hideProgress() {
        // Opens a new InventoryActDialog for the presenter on every call.
        InventoryActDialog(this, presenter).show()
    }

    /**
     * The loop ends only when backStackEntryCount reaches zero, so it depends on each
     * popChildFragment call lowering that count.
     */
    fun popAllChildFragments() {
        // pop child fragments one by one until the back stack is empty
        while (childFragmentManager.backStackEntryCount != 0) {
            popChildFragment();
        }
    }

    /**
     * A null categories list means the catalog is not ready, so a loading toast is shown instead
     * of the dialog. Otherwise each category becomes an option that starts ticked when its id is
     * already stored. For example, with {"a"} stored, only the category with id "a" starts ticked.
     */
    fun showCatalog(catalog: InventoryCatalog) {
        val categories: List<InventoryCatalogItemsCategory>? = catalog.categories;
        if (categories == null) {
            Toaster.show(Application.getInstance(), R.string.loading);
            return;
        }

        val options = ArrayList<TitledOption<InventoryCatalogItemsCategory>>();
        for (category in categories) {
            options.add(TitledOption(category.nameSafe, category, selectedCategoryIds.contains(category.inventoryCategoryId)));
        }

        AlertDialogHelper.showSearchableListDialog(
                options,
                this,
                DeviceUtils.getString(R.string.select_order),
                null,
                NoOpCategoryAction,
                true,
                Action0 {
                    // Rebuilds the stored ids from the ticked options, then searches by the act
                    // number. The result and any error are only logged.
                    selectedCategoryIds.clear();
                    val sz = options.size;
                    for (i in 0 until sz) {
                        val opt = options[i];
                        if (opt.selected) {
                            val category = opt.value as InventoryCatalogItemsCategory;
                            // The !! throws if a ticked category has no inventoryCategoryId.
                            selectedCategoryIds.add(category.inventoryCategoryId!!);
                        }
                    }
                    presenter.findItems(presenter.getActNumber()).subscribe(SearchResultLogger, ErrorLogger);
                },
                Action0 {
                    // Drops every stored id by swapping in a new set, then runs the same search
                    // with the refresh loggers.
                    selectedCategoryIds = ArraySet();
                    presenter.findItems(presenter.getActNumber()).subscribe(RefreshSearchResultLogger, RefreshErrorLogger);
                }
        );
    }

    /**
     * Returns the live set, so a caller holding it sees later additions until the reset callback
     * in showCatalog replaces the field.
     */
    override fun getItemIds(): Set<String> = selectedCategoryIds;

    /**
     * Confirming calls loadCatalog(false) with an action that finishes the activity. Declining
     * finishes the activity directly.
     */
    private fun confirmSaveAndExit() {
        AlertDialogHelper.showConfirmDialogWithTitle(
                context,
                R.string.save,
                DeviceUtils.getString(R.string.save_question),
                Action0 { presenter.loadCatalog(false,
                        Action0 { activity?.finish() })
                },
                DialogInterface.OnClickListener { di, which -> activity?.finish() }
        )
    }

    /**
     * Back is consumed only when all of these hold: the cart fragment is attached and visible, the
     * act is not open, and the presenter reports pending changes. In that case the save prompt
     * decides how the screen is left. In every other case this returns false.
     */
    override fun onBackPressed(): Boolean {
        val cartFragment = childFragmentManager.findFragmentByTag("ActCartFragment");
        if (cartFragment !is ActCartFragment) {
            // the cart is not shown
            return false;
        }

        if (presenter.hasPendingChanges() && !presenter.isActOpen && cartFragment.isVisible) {
            // prompt user to save changes before exiting
            confirmSaveAndExit();
            return true;
        }

        return false;
    }

    companion object {
        private val TAG = "ActGodFragment"

        @JvmStatic
        fun newInstance(): BaseFragment {
            val fragment = InventoryActFragment()
            val args = Bundle()
            // Phones get parent_f and tablets get inventoryact_f_tablet, which must contain the
            // pane ids that onViewCreated fills.
            args.putInt("layoutIdArg", if (DeviceUtils.isPhone()) R.layout.parent_f else R.layout.inventoryact_f_tablet)
            fragment.arguments = args
            return fragment
        }
    }
}

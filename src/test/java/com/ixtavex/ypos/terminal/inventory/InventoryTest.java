package com.ixtavex.ypos.terminal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogFilter;
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.selling.CheckoutTest;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import com.ixtavex.ypos.terminal.inventory.fragments.InventoryActFragment;
import com.ixtavex.ypos.terminal.inventory.view.InventoryItemsView;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    /** Waits (at most 20 s) until a fragment of that class shows, at any depth. */
    static Fragment waitFor(androidx.fragment.app.FragmentActivity activity, String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Fragment found = find(activity.getSupportFragmentManager().getFragments(), name);
            if (found != null && found.getView() != null) return found;
        }
        throw new AssertionError(name + " not shown");
    }

    private static Fragment find(List<Fragment> fragments, String name) {
        for (Fragment f : fragments) {
            if (f.getClass().getSimpleName().equals(name)) return f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), name) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static ActivityController<MainActivity> screen;

    /** Signs in and opens the acts list from the nav drawer. */
    static MainActivity actsList() throws Exception {
        PosBackend.login("manager", "manager1");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
        screen = PosBackend.open(start);
        waitFor(screen.get(), "EndShiftFragment");
        return reopenActsList();
    }

    /** Opens the acts list from the nav drawer (again: a new list, its rows from the server). */
    static MainActivity reopenActsList() throws Exception {
        Intent nav = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_show_profile", R.id.navDrawer_inventory);
        screen.newIntent(nav);
        waitFor(screen.get(), "InventoryActListFragment");
        return screen.get();
    }

    /** The act editor that the list started. */
    static SimpleFragmentActivity editor(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SimpleFragmentActivity.class, next).setup().get();
    }

    /** Opens the acts list and starts a new act with the type's button. */
    static SimpleFragmentActivity newAct(int type) throws Exception {
        MainActivity main = actsList();
        tapActType(main, type);
        return editor(main);
    }

    /** Taps the type's button (the phone's button row, a tablet's bottom panel), not a listed act's type. */
    static void tapActType(MainActivity main, int type) throws InterruptedException {
        View receiving = main.findViewById(R.id.receiving);
        OrderMakerTest.tap(receiving != null ? (View) receiving.getParent() : main.findViewById(R.id.fragment_bottom_panel), main.getString(type));
    }

    static InventoryDataSource loaded(SimpleFragmentActivity editor) throws Exception {
        InventoryDataSource presenter = ((InventoryActFragment) waitFor(editor, "InventoryActFragment")).presenter;
        for (long end = System.currentTimeMillis() + 20_000; presenter.getActInfo() == null || presenter.getCatalog().items == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("act not loaded: " + presenter.getLastError());
            ShadowLooper.idleMainLooper();
        }
        return presenter;
    }

    static void saved(InventoryDataSource presenter) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; presenter.hasPendingChanges() || presenter.isSubmitting(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("act not saved");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Adds the items pane's item with its quantity and price, keyed in on the amounts form's num pad. */
    static void add(SimpleFragmentActivity editor, String item, String qty, String price) throws Exception {
        OrderMakerTest.tap(editor.findViewById(R.id.items_pane), item);
        AlertDialog add = (AlertDialog) Screen.dialog(item); // its title; off the categories it comes 100 ms later
        CheckoutTest.touch(add.findViewById(R.id.quantity));
        OrderMakerTest.tap(add.findViewById(R.id.num_pad), qty);
        CheckoutTest.touch(add.findViewById(R.id.base_price));
        OrderMakerTest.tap(add.findViewById(R.id.num_pad), price);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The stock of the catalog's item, as the inventory service answers it (no screen shows it). */
    static BigDecimal stock(String name) throws Exception {
        for (InventoryCatalogItem item : PosAccount.getSession().getServiceModule().getService()
                .getInventoryCatalog(new InventoryCatalogFilter(null)).execute().body().value.items) {
            if (name.equals(item.name)) return item.availableQuantity;
        }
        throw new AssertionError("no item " + name);
    }

    /** The text of the row's view of that id. */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newReceivingActFromTheActsList() throws Exception {
        InventoryDataSource presenter = loaded(newAct(R.string.act_type_receiving));
        presenter.addItemAsync(presenter.getCatalog().items.get(0), new AddItemDialog.AmountState(BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN));
        assertTrue(presenter.hasPendingChanges());
        presenter.loadCatalog(false, null); // the phone's "Save" menu option
        saved(presenter);
    }

    /** The new act's info form: the supplier picked in it and confirmed is the act's. */
    @Test
    public void theActInfoFormSetsTheSupplier() throws Exception {
        InventoryDataSource presenter = loaded(newAct(R.string.act_type_receiving));
        AlertDialog form = (AlertDialog) Screen.dialog(RuntimeEnvironment.getApplication().getString(R.string.supplier)); // the new act's info form
        OrderMakerTest.tap(form.getWindow().getDecorView(), form.getContext().getString(R.string.supplier));
        OrderMakerTest.tapRow("Bean Suppliers");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("vendor-1", presenter.getActInfo().inventoryVendorId);
        assertTrue(presenter.hasPendingChanges());
    }

    /**
     * A saved act shows in the acts list with its number, amount and supplier, at once and in the list opened again
     * (read from the server); tapped there, it opens in the editor with its positions from the server, whose lines
     * show in the cart.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // text measured as the start draws it
    public void aSavedActOpensFromTheList() throws Exception {
        MainActivity main = actsList();
        // the bottom panel's act types show their words whole
        for (int type : new int[] {R.string.act_type_receiving, R.string.act_type_write_off, R.string.act_type_transfer}) {
            TextView button = (TextView) OrderMakerTest.waitFor(main.findViewById(R.id.fragment_bottom_panel), main.getString(type));
            assertEquals(button.getText().toString(), 1, button.getLayout().getLineCount());
        }
        tapActType(main, R.string.act_type_receiving);
        SimpleFragmentActivity editor = editor(main);
        InventoryDataSource presenter = loaded(editor);
        AlertDialog form = (AlertDialog) Screen.dialog(RuntimeEnvironment.getApplication().getString(R.string.supplier)); // the new act's info form
        OrderMakerTest.tap(form.getWindow().getDecorView(), form.getContext().getString(R.string.supplier));
        OrderMakerTest.tapRow("Bean Suppliers");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add(editor, "Coffee beans", "2", "3");
        OrderMakerTest.tap(editor.findViewById(R.id.left_pane), editor.getString(R.string.save));
        saved(presenter);
        ShadowLooper.idleMainLooper();
        View row = ((RecyclerView) main.findViewById(R.id.active_rv)).findViewHolderForAdapterPosition(1).itemView;
        String number = text(row, R.id.act_number_label);
        assertTrue(number, number.matches("#[0-9]+"));
        assertEquals("6.00", text(row, R.id.amount));
        assertEquals("Bean Suppliers", text(row, R.id.vendor));
        reopenActsList();
        OrderMakerTest.tap(main.findViewById(R.id.active_rv), number);
        SimpleFragmentActivity reopened = editor(main);
        InventoryDataSource opened = loaded(reopened);
        assertEquals(presenter.getAct().actId, opened.getAct().actId);
        assertEquals(0, new BigDecimal(2).compareTo(opened.getActInfo().positions.get(0).qty));
        View line = OrderMakerTest.waitFor(reopened.findViewById(R.id.left_pane), "Coffee beans (3.00), Kg");
        assertTrue("the position's line shows in the cart", line.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    /**
     * At the start's size: a category's item added with its quantity and price lands in the cart, whose Total is the
     * positions' amount; Save and apply applies the act: the receiving adds the quantity to the item's stock.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void itemOfACategoryAddedWithQuantityAndPriceThenSavedAndApplied() throws Exception {
        SimpleFragmentActivity editor = newAct(R.string.act_type_receiving);
        InventoryDataSource presenter = loaded(editor);
        ShadowDialog.getLatestDialog().dismiss(); // the new act's info form
        BigDecimal beans = stock("Coffee beans");
        OrderMakerTest.tap(editor.findViewById(R.id.categories_pane), "Coffee");
        add(editor, "Coffee beans", "3", "4");
        OrderMakerTest.waitFor(editor.findViewById(R.id.left_pane), "Coffee beans (4.00), Kg");
        OrderMakerTest.waitFor(editor.findViewById(R.id.left_pane), "x3");
        InventoryActPositionInfo position = presenter.getActInfo().positions.get(0);
        assertEquals(0, new BigDecimal(3).compareTo(position.qty));
        assertEquals(0, new BigDecimal(4).compareTo(position.basePrice));
        assertEquals("12.00", Screen.find(editor.findViewById(R.id.left_pane), InventoryItemsView.class).getTotalAmountLabel().getText().toString());
        OrderMakerTest.tap(editor.findViewById(R.id.left_pane), editor.getString(R.string.save_and_apply));
        saved(presenter);
        assertTrue(presenter.isActOpen());
        assertEquals(0, beans.add(new BigDecimal(3)).compareTo(stock("Coffee beans")));
    }

    /** An act's item opened again, its quantity keyed in and the form cancelled: the position keeps its quantity. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void aCancelledEditLeavesThePosition() throws Exception {
        SimpleFragmentActivity editor = newAct(R.string.act_type_receiving);
        InventoryDataSource presenter = loaded(editor);
        ShadowDialog.getLatestDialog().dismiss(); // the new act's info form
        add(editor, "Coffee beans", "2", "3");
        OrderMakerTest.tap(editor.findViewById(R.id.items_pane), "Coffee beans");
        AlertDialog edit = (AlertDialog) Screen.dialog(editor.getString(R.string.edit));
        CheckoutTest.touch(edit.findViewById(R.id.quantity));
        OrderMakerTest.tap(edit.findViewById(R.id.num_pad), "5");
        edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new BigDecimal(2).compareTo(presenter.getActInfo().positions.get(0).qty));
        assertEquals("6.00", Screen.find(editor.findViewById(R.id.left_pane), InventoryItemsView.class).getTotalAmountLabel().getText().toString());
    }

    /** An act's item opened again and its amounts changed: Edit changes its line and adds none. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void editChangesThePositionsLine() throws Exception {
        SimpleFragmentActivity editor = newAct(R.string.act_type_receiving);
        InventoryDataSource presenter = loaded(editor);
        ShadowDialog.getLatestDialog().dismiss(); // the new act's info form
        add(editor, "Coffee beans", "2", "3");
        add(editor, "Coffee beans", "5", "4");
        ShadowLooper.idleMainLooper();
        assertEquals(1, presenter.getActInfo().positions.size());
    }

    /** On a tablet the items pane's row shows the item's stock, not its price. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void aTabletItemRowShowsItsStock() throws Exception {
        SimpleFragmentActivity editor = newAct(R.string.act_type_receiving);
        loaded(editor);
        ShadowDialog.getLatestDialog().dismiss(); // the new act's info form
        OrderMakerTest.tap(editor.findViewById(R.id.categories_pane), "Coffee");
        View row = (View) OrderMakerTest.waitFor(editor.findViewById(R.id.items_pane), "Coffee beans").getParent();
        assertEquals("x" + com.ixtavex.ypos.terminal.common.util.Formatter.formatAmountCompact(stock("Coffee beans")), text(row, R.id.item_price));
    }

    /** The acts list's filter: an act number that no act has, typed in it, leaves the saved acts out of the list. */
    @Test
    public void theFilterNarrowsTheActsList() throws Exception {
        MainActivity main = actsList();
        tapActType(main, R.string.act_type_receiving);
        InventoryDataSource presenter = loaded(editor(main));
        presenter.loadCatalog(false, null);
        saved(presenter);
        main.findViewById(R.id.search_panel).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.edit_order_search)).setText("999999");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OrderMakerTest.waitFor(main.findViewById(R.id.active_rv), main.getString(R.string.no_results));
        assertTrue(((android.widget.TextView) main.findViewById(R.id.search_panel_text)).getText().toString().endsWith(" / 999999"));
    }

    /** On a tablet: an audit act's rows are the items of the category picked in its filter; + counts one more, and the act saves. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void auditRowsOfThePickedCategoryCountUp() throws Exception {
        SimpleFragmentActivity editor = newAct(R.string.act_type_audit);
        InventoryDataSource presenter = loaded(editor);
        ShadowDialog.getLatestDialog().dismiss(); // the new act's info form
        ViewGroup buttons = editor.findViewById(R.id.toolbarArea);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        OrderMakerTest.tapRow("Coffee");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View row = (View) OrderMakerTest.waitFor(editor.findViewById(R.id.left_pane), "Coffee beans").getParent();
        row.findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, presenter.getActInfo().positions.size());
        assertEquals(0, BigDecimal.ONE.compareTo(presenter.getActInfo().positions.get(0).qty));
        OrderMakerTest.tap(editor.findViewById(R.id.left_pane), editor.getString(R.string.save));
        saved(presenter);
    }

    /** On a tablet: a word typed in the editor's header search leaves in the items pane the items it names; closing the search brings all back. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theHeaderSearchNarrowsTheItems() throws Exception {
        SimpleFragmentActivity editor = newAct(R.string.act_type_receiving);
        loaded(editor);
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) editor.findViewById(R.id.search_query_edit)).setText("milk");
        View items = editor.findViewById(R.id.items_pane);
        OrderMakerTest.waitFor(items, "Whole milk");
        java.util.ArrayList<View> beans = new java.util.ArrayList<>();
        items.findViewsWithText(beans, "Coffee beans", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(beans.isEmpty());
        editor.findViewById(R.id.close_search).performClick();
        OrderMakerTest.waitFor(items, "Coffee beans");
        assertFalse(editor.findViewById(R.id.close_search).isShown());
    }
}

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.selling.CheckoutTest;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import com.ixtavex.ypos.terminal.inventory.fragments.InventoryActFragment;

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

    /** Signs in and opens the acts list from the nav drawer. */
    static MainActivity actsList() throws Exception {
        PosBackend.login("manager", "manager1");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
        ActivityController<MainActivity> main = PosBackend.open(start);
        waitFor(main.get(), "EndShiftFragment");
        Intent nav = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_show_profile", R.id.navDrawer_inventory);
        main.newIntent(nav);
        waitFor(main.get(), "InventoryActListFragment");
        return main.get();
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
        OrderMakerTest.tap(main.getWindow().getDecorView(), main.getString(type));
        return editor(main);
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
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        OrderMakerTest.tap(form.getWindow().getDecorView(), form.getContext().getString(R.string.supplier));
        OrderMakerTest.tapRow("Bean Suppliers");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("vendor-1", presenter.getActInfo().inventoryVendorId);
        assertTrue(presenter.hasPendingChanges());
    }

    /** A saved act shows in the acts list; tapped, it opens in the editor with its positions from the server. */
    @Test
    public void aSavedActOpensFromTheList() throws Exception {
        MainActivity main = actsList();
        OrderMakerTest.tap(main.getWindow().getDecorView(), main.getString(R.string.act_type_receiving));
        InventoryDataSource presenter = loaded(editor(main));
        presenter.addItemAsync(presenter.getCatalog().items.get(0), new AddItemDialog.AmountState(BigDecimal.ONE, new BigDecimal(2), new BigDecimal(2)));
        presenter.loadCatalog(false, null);
        saved(presenter);
        RecyclerView acts = main.findViewById(R.id.active_rv);
        ShadowLooper.idleMainLooper();
        acts.findViewHolderForAdapterPosition(1).itemView.performClick();
        InventoryDataSource opened = loaded(editor(main));
        assertEquals(presenter.getAct().actId, opened.getAct().actId);
        assertEquals(0, new BigDecimal(2).compareTo(opened.getActInfo().positions.get(0).qty));
    }

    /** On a tablet: a category's item added with its quantity and price lands in the cart; Save and apply applies the act. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void itemOfACategoryAddedWithQuantityAndPriceThenSavedAndApplied() throws Exception {
        SimpleFragmentActivity editor = newAct(R.string.act_type_receiving);
        InventoryDataSource presenter = loaded(editor);
        ShadowDialog.getLatestDialog().dismiss(); // the new act's info form
        OrderMakerTest.tap(editor.findViewById(R.id.categories_pane), "Coffee");
        OrderMakerTest.tap(editor.findViewById(R.id.items_pane), "Coffee beans");
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckoutTest.touch(add.findViewById(R.id.quantity));
        OrderMakerTest.tap(add.findViewById(R.id.num_pad), "3");
        CheckoutTest.touch(add.findViewById(R.id.base_price));
        OrderMakerTest.tap(add.findViewById(R.id.num_pad), "4");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OrderMakerTest.waitFor(editor.findViewById(R.id.left_pane), "Coffee beans (4.00), Kg");
        OrderMakerTest.waitFor(editor.findViewById(R.id.left_pane), "x3");
        InventoryActPositionInfo position = presenter.getActInfo().positions.get(0);
        assertEquals(0, new BigDecimal(3).compareTo(position.qty));
        assertEquals(0, new BigDecimal(4).compareTo(position.basePrice));
        OrderMakerTest.tap(editor.findViewById(R.id.left_pane), editor.getString(R.string.save_and_apply));
        saved(presenter);
        assertTrue(presenter.isActOpen());
    }

    /** The acts list's filter: an act number that no act has, typed in it, leaves the saved acts out of the list. */
    @Test
    public void theFilterNarrowsTheActsList() throws Exception {
        MainActivity main = actsList();
        OrderMakerTest.tap(main.getWindow().getDecorView(), main.getString(R.string.act_type_receiving));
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

/*
 * Connects MultiplePaymentFragment to its inflated layout. The constructor assigns the fragment's
 * view fields and attaches click listeners that call its handler methods, and unbind reverses
 * both. Each view that gets a listener is also kept in a field here so unbind can remove that
 * listener later. Views marked required must exist in the layout, while the toolbar and pay button
 * may be absent. The constructor must run before the fragment touches its fields, and unbind may
 * run only once.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class MultiplePaymentFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null here marks the bindings as already released.
   */
  private MultiplePaymentFragment target;

  /**
   * Null when the layout has no pay button, which is why unbind checks it.
   */
  private View viewPayButton;

  private View viewAddCard;

  private View viewAddCash;

  private View viewAddCard2;

  private View viewAddGiftcard;

  private View viewAddCustom;

  private View viewReset;

  private View viewCashClickCatcher;

  private View viewCardClickCatcher;

  private View viewCard2ClickCatcher;

  private View viewGiftcardClickCatcher;

  private View viewCustomClickCatcher;

  public MultiplePaymentFragment_ViewBinding(final MultiplePaymentFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or the view has another type, so a
    // layout lacking any of these fails at bind time rather than later.
    target.subtotalAmount = Utils.findRequiredViewAsType(source, R.id.subtotalAmount, "field 'subtotalAmount'", EditText.class);
    target.totalAmount = Utils.findRequiredViewAsType(source, R.id.totalAmount, "field 'totalAmount'", EditText.class);
    target.receivedAmount = Utils.findRequiredViewAsType(source, R.id.receivedAmount, "field 'receivedAmount'", EditText.class);
    target.tipsAmount = Utils.findRequiredViewAsType(source, R.id.tipsAmount, "field 'tipsAmount'", EditText.class);
    target.changeAmount = Utils.findRequiredViewAsType(source, R.id.changeAmount, "field 'changeAmount'", TextView.class);
    target.cashAmount = Utils.findRequiredViewAsType(source, R.id.cash_amount, "field 'cashAmount'", EditText.class);
    target.cardAmount = Utils.findRequiredViewAsType(source, R.id.card_amount, "field 'cardAmount'", EditText.class);
    target.card2Amount = Utils.findRequiredViewAsType(source, R.id.card2_amount, "field 'card2Amount'", EditText.class);
    target.giftcardAmount = Utils.findRequiredViewAsType(source, R.id.giftcard_amount, "field 'giftcardAmount'", EditText.class);
    target.customAmount = Utils.findRequiredViewAsType(source, R.id.custom_amount, "field 'customAmount'", EditText.class);
    // Optional: a missing toolbar leaves the field null, and onViewCreated then hides the toolbar
    // area.
    target.toolbar = Utils.findOptionalViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    View view;
    // Looked up directly so that a missing pay button yields null; the listener and the stored
    // reference are set only when the button exists.
    view = source.findViewById(R.id.pay_button);
    target.payButton = Utils.castView(view, R.id.pay_button, "field 'payButton'", Button.class);
    if (view != null) {
      viewPayButton = view;
      // DebouncingOnClickListener drops rapid repeat taps, so quick double presses do not all
      // reach the handler.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onPayClick(p0);
        }
      });
    }
    // All five add buttons share onAddAmountClick, and the handler tells them apart by view id.
    view = Utils.findRequiredView(source, R.id.add_card, "method 'onAddAmountClick'");
    viewAddCard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddAmountClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_cash, "method 'onAddAmountClick'");
    viewAddCash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddAmountClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_card2, "method 'onAddAmountClick'");
    viewAddCard2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddAmountClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_giftcard, "method 'onAddAmountClick'");
    viewAddGiftcard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddAmountClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_custom, "method 'onAddAmountClick'");
    viewAddCustom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddAmountClick(p0);
      }
    });
    // Reset only opens a confirmation dialog; the actual reset happens in the fragment.
    view = Utils.findRequiredView(source, R.id.reset, "method 'onResetClick'");
    viewReset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResetClick(p0);
      }
    });
    // Each click catcher routes to onCardCashClickCatcherClick, which maps ids to tender types the
    // same way as the add buttons.
    view = Utils.findRequiredView(source, R.id.cash_click_catcher, "method 'onCardCashClickCatcherClick'");
    viewCashClickCatcher = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCardCashClickCatcherClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.card_click_catcher, "method 'onCardCashClickCatcherClick'");
    viewCardClickCatcher = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCardCashClickCatcherClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.card2_click_catcher, "method 'onCardCashClickCatcherClick'");
    viewCard2ClickCatcher = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCardCashClickCatcherClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.giftcard_click_catcher, "method 'onCardCashClickCatcherClick'");
    viewGiftcardClickCatcher = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCardCashClickCatcherClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.custom_click_catcher, "method 'onCardCashClickCatcherClick'");
    viewCustomClickCatcher = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCardCashClickCatcherClick(p0);
      }
    });
  }

  /**
   * Calling unbind a second time throws IllegalStateException, because target is cleared on the
   * first call.
   */
  @Override
  public void unbind() {
    MultiplePaymentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the fragment's view fields so it holds no references to the released views.
    target.subtotalAmount = null;
    target.totalAmount = null;
    target.receivedAmount = null;
    target.tipsAmount = null;
    target.changeAmount = null;
    target.cashAmount = null;
    target.cardAmount = null;
    target.card2Amount = null;
    target.giftcardAmount = null;
    target.customAmount = null;
    target.toolbar = null;
    target.payButton = null;

    // Only the pay button can be missing; every other listener view is required and so cannot be
    // null here.
    if (viewPayButton != null) {
      viewPayButton.setOnClickListener(null);
      viewPayButton = null;
    }
    viewAddCard.setOnClickListener(null);
    viewAddCard = null;
    viewAddCash.setOnClickListener(null);
    viewAddCash = null;
    viewAddCard2.setOnClickListener(null);
    viewAddCard2 = null;
    viewAddGiftcard.setOnClickListener(null);
    viewAddGiftcard = null;
    viewAddCustom.setOnClickListener(null);
    viewAddCustom = null;
    viewReset.setOnClickListener(null);
    viewReset = null;
    viewCashClickCatcher.setOnClickListener(null);
    viewCashClickCatcher = null;
    viewCardClickCatcher.setOnClickListener(null);
    viewCardClickCatcher = null;
    viewCard2ClickCatcher.setOnClickListener(null);
    viewCard2ClickCatcher = null;
    viewGiftcardClickCatcher.setOnClickListener(null);
    viewGiftcardClickCatcher = null;
    viewCustomClickCatcher.setOnClickListener(null);
    viewCustomClickCatcher = null;
  }
}

/*
 * Binds InitialSetupFragment's annotated fields to views from the inflated layout and wires their
 * clicks to its handlers. Views found with the required lookups must exist, or the lookup fails
 * with the quoted description. Views found with findViewById or findOptionalViewAsType may be
 * absent; their fields stay null and no listener is set. The views that get listeners are kept so
 * that unbind can detach them and clear every field. unbind may run only once.
 */
package com.ixtavex.ypos.terminal.auth.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class InitialSetupFragment_ViewBinding implements Unbinder {
  private InitialSetupFragment target;

  /**
   * Held only so unbind can remove the click listeners.
   */
  private View nextButtonView;

  private View startWorkButtonView;

  private View addNewTerminalView;

  private View searchIconStoreView;

  private View searchIconTerminalView;

  private View terminalBackIconView;

  public InitialSetupFragment_ViewBinding(final InitialSetupFragment target, View source) {
    this.target = target;

    View view;
    // Fails if the view is missing or is not of the given type; the string names the field in the
    // error.
    target.storeFrame = Utils.findRequiredViewAsType(source, R.id.setup_store_frame, "field 'storeFrame'", ViewGroup.class);
    target.storeSearch = Utils.findRequiredViewAsType(source, R.id.search_store_edit_text, "field 'storeSearch'", EditText.class);
    target.storeSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.store_swipe_refresh, "field 'storeSwipeRefresh'", SwipeRefreshLayout.class);
    target.storeRecyclerView = Utils.findRequiredViewAsType(source, R.id.setup_store_rv, "field 'storeRecyclerView'", RecyclerView.class);
    // A plain lookup, so a missing next button leaves nextButton null and attaches no listener,
    // matching @Nullable and @Optional.
    view = source.findViewById(R.id.setup_next_button);
    target.nextButton = Utils.castView(view, R.id.setup_next_button, "field 'nextButton'", Button.class);
    if (view != null) {
      nextButtonView = view;
      // The debouncing listener ignores a click that arrives right after another, so rapid taps
      // call the handler once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onNextButtonClick();
        }
      });
    }
    target.terminalFrame = Utils.findRequiredViewAsType(source, R.id.setup_terminal_frame, "field 'terminalFrame'", ViewGroup.class);
    target.terminalSearch = Utils.findRequiredViewAsType(source, R.id.search_terminal_edit_text, "field 'terminalSearch'", EditText.class);
    target.terminalSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.terminal_swipe_refresh, "field 'terminalSwipeRefresh'", SwipeRefreshLayout.class);
    target.terminalRecyclerView = Utils.findRequiredViewAsType(source, R.id.setup_terminal_rv, "field 'terminalRecyclerView'", RecyclerView.class);
    // Required because both the field and onStartWorkClick depend on it.
    view = Utils.findRequiredView(source, R.id.setup_start_work_button, "field 'startWorkButton' and method 'onStartWorkClick'");
    target.startWorkButton = Utils.castView(view, R.id.setup_start_work_button, "field 'startWorkButton'", Button.class);
    startWorkButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStartWorkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.setup_add_new_terminal, "field 'addNewTerminal' and method 'onAddNewTerminalClick'");
    target.addNewTerminal = view;
    addNewTerminalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddNewTerminalClick();
      }
    });
    // Returns null when the logo is absent; the fragment checks for that.
    target.initialSetupLogo = Utils.findOptionalViewAsType(source, R.id.initial_setup_logo, "field 'initialSetupLogo'", ImageView.class);
    view = source.findViewById(R.id.search_icon_store);
    if (view != null) {
      searchIconStoreView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          // Both search icons pass the clicked view so onSearchIconClick can tell them apart by
          // id.
          target.onSearchIconClick(v);
        }
      });
    }
    view = source.findViewById(R.id.search_icon_terminal);
    if (view != null) {
      searchIconTerminalView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onSearchIconClick(v);
        }
      });
    }
    view = source.findViewById(R.id.setup_terminal_back_icon);
    if (view != null) {
      terminalBackIconView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onTerminalBackClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    InitialSetupFragment target = this.target;
    // A second call throws, because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.storeFrame = null;
    target.storeSearch = null;
    target.storeSwipeRefresh = null;
    target.storeRecyclerView = null;
    target.nextButton = null;
    target.terminalFrame = null;
    target.terminalSearch = null;
    target.terminalSwipeRefresh = null;
    target.terminalRecyclerView = null;
    target.startWorkButton = null;
    target.addNewTerminal = null;
    target.initialSetupLogo = null;

    // Optional views are null-checked; the start-work and add-terminal views always exist because
    // the constructor required them.
    if (nextButtonView != null) {
      nextButtonView.setOnClickListener(null);
      nextButtonView = null;
    }
    startWorkButtonView.setOnClickListener(null);
    startWorkButtonView = null;
    addNewTerminalView.setOnClickListener(null);
    addNewTerminalView = null;
    if (searchIconStoreView != null) {
      searchIconStoreView.setOnClickListener(null);
      searchIconStoreView = null;
    }
    if (searchIconTerminalView != null) {
      searchIconTerminalView.setOnClickListener(null);
      searchIconTerminalView = null;
    }
    if (terminalBackIconView != null) {
      terminalBackIconView.setOnClickListener(null);
      terminalBackIconView = null;
    }
  }
}

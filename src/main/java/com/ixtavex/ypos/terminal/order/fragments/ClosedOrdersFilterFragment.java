/*
 * Shows the closed-orders filter as a dialog built from a working copy of the filter, which
 * arrives as JSON in the arguments and is parsed in onCreateDialog. The period, date, sort-field
 * and sort-direction pickers edit that copy in place, and each one refreshes its own value label
 * afterwards. OK and Reset both go through sendResult, which copies the search text into the
 * filter, saves it and passes it as JSON to the target fragment with RESULT_OK. Cancel only
 * dismisses, which drops all edits. The value labels exist only after the init methods inflate
 * their stubs, so binding must come first and the update methods only after that.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DatePickerDialogs;
import com.ixtavex.ypos.terminal.common.misc.DateSetCallback;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.OrdersFilterWrapper;
import com.ixtavex.ypos.terminal.core.models.OrdersSortSelector;
import com.ixtavex.ypos.terminal.core.models.TimePeriod;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Own presenter of filter window.
 */
public class ClosedOrdersFilterFragment extends DialogFragment
{

  @BindView(R.id.closedorders_period_stub)
  ViewStub     periodStub;
  @BindView(R.id.closedorders_period_date_start)
  ViewStub     dateStartStub;
  @BindView(R.id.closedorders_period_date_end)
  ViewStub     dateEndStub;
  @BindView(R.id.edit_order_search)
  EditText     editOrderSearch;
  @BindView(R.id.closedorders_sort_by_stub)
  ViewStub     sortByStub;
  @BindView(R.id.closedorders_sort_direction_stub)
  ViewStub     sortDirectionStub;

  private TextView periodValue;
  private TextView dateStartValue;
  private TextView dateEndValue;
  private TextView sortByValue;
  private TextView sortDirectionValue;

  /**
   * This is null until onCreateDialog parses the arguments. resetFilter replaces it with a fresh
   * default, so any code that held the old object keeps stale data.
   */
  private OrdersFilterWrapper filterWrapper;

  /**
   * The filter is stored as JSON under "extra_search_filter", the same key that sendResult uses
   * for the result it sends back.
   */
  public static ClosedOrdersFilterFragment newInstance( OrdersFilterWrapper filterWrapper )
  {
    ClosedOrdersFilterFragment fragment = new ClosedOrdersFilterFragment();

    Bundle args = new Bundle();
    args.putString( "extra_search_filter", JsonUtils.toJson( filterWrapper ) );
    fragment.setArguments( args );

    return fragment;
  }

  @Override
  public Dialog onCreateDialog( Bundle savedInstanceState )
  {
    // This relies on the arguments set by newInstance. Edits apply to this parsed copy, never to
    // the caller's object.
    filterWrapper = OrdersFilterWrapper.fromJson(getArguments().getString( "extra_search_filter" ) );

    View content = getActivity().getLayoutInflater().inflate(R.layout.closed_orders_filter_f, null);

    // Binding fills the stub and search-field fields, which the init calls below need. If the
    // binding moved after them, they would hit null stubs.
    ButterKnife.bind( this, content );

    // On tablets the grid collapses to a single column and drops its default margins.
    if ( DeviceUtils.isTablet() )
    {
      GridLayout gridLayout = content.findViewById(R.id.gridLayout);
      gridLayout.setColumnCount(1);
      gridLayout.setUseDefaultMargins(false);
    }

    updateSearchText();
    initPeriodAndDates();
    initSortBy();
    initSortDirection();

    // The width is in dp and is turned into pixels when the dialog shows: 320 dp on tablets and
    // 800 dp on other devices.
    int dialogWidth = DeviceUtils.isTablet() ? 320 : 800;

    final AlertDialog dialog = new DialogHelper.DialogBuilder(getActivity())
        .setPositiveButton(R.string.ok_button_text, this::onOkClick )
        .setNeutralButton(R.string.reset, this::onResetClick )
        .setNegativeButton(R.string.cancel_button_text, this::onCancelClick )
        .setCustomView(content)
        .setWidth(dialogWidth)
        .create();

    // When the dialog appears, the window layout is set to the chosen width and a height that
    // wraps the content.
    dialog.setOnShowListener((di) -> setDialogWidth( dialogWidth, di ));

    return dialog;
  }

  private void onOkClick( DialogInterface dialog, int which )
  {
    saveAndDismiss();
  }

  private void onResetClick( DialogInterface dialog, int which )
  {
    resetFilter();
  }

  private void onCancelClick( DialogInterface dialog, int which )
  {
    dismissDialog();
  }

  /**
   * The cast holds because onCreateDialog passes only the AlertDialog it built. For example, a
   * width of 320 becomes dpToPx(320) pixels, and the height wraps the content.
   */
  private static void setDialogWidth( int width, DialogInterface dialog )
  {
    AlertDialog appDialog = (AlertDialog) dialog;
    appDialog.getWindow().setLayout(DeviceUtils.dpToPx(width), ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * A ViewStub can be inflated only once, so each init method may run only once per created
   * content view.
   */
  private void initSortBy()
  {
    View view = sortByStub.inflate();

    TextView tvLabel = view.findViewById(R.id.textview_label);
    tvLabel.setText( R.string.sort_by);

    sortByValue = view.findViewById(R.id.textview_value);
    view.setOnClickListener(this::showSortMenu);
    updateSortByText();
  }

  /**
   * Builds one option per value from the companion's list, so each option stores its selector's
   * API value when picked. The popup is anchored on the value label.
   */
  private void showSortMenu( View view )
  {
    ArrayList<DialogOptions> list = new ArrayList<>();

    for ( final OrdersSortSelector selector : OrdersSortSelector.Companion.getCValues() )
    {
      list.add( new DialogOptions(getString( selector.getLocResId()), (di) -> applySortSelector( selector, di ) ) );
    }

    AlertDialogHelper.showPopupMenu( list, sortByValue, getActivity() );
  }

  private void applySortSelector( OrdersSortSelector selector, DialogInterface dialog )
  {
    // The filter stores the API string rather than the enum, and updateSortByText maps it back to
    // a label.
    filterWrapper.ordersFilter.sort.selector = selector.getApiValue();
    updateSortByText();
  }

  private void initSortDirection()
  {
    View view = sortDirectionStub.inflate();

    TextView tvLabel = view.findViewById(R.id.textview_label);
    tvLabel.setText( R.string.sort_direction);

    sortDirectionValue = view.findViewById(R.id.textview_value);
    view.setOnClickListener(this::showSortDirectionMenu);

    updateSortDirectionText();
  }

  private void showSortDirectionMenu( View view )
  {
    ArrayList<DialogOptions> list = new ArrayList<>();

    // Offers two options, descending first and then ascending. Each option writes its own flag
    // into the filter.
    for ( final Boolean desc : new Boolean[]{ true, false } )
    {
      list.add( new DialogOptions( getActivity().getString( OrdersFilter.Sort.getDescLocResId( desc ) ), (di) -> applySortDirection( desc, di ) ) );
    }

    AlertDialogHelper.showPopupMenu( list, sortDirectionValue, getActivity() );
  }

  private void applySortDirection( Boolean desc, DialogInterface dialog )
  {
    filterWrapper.ordersFilter.sort.desc = desc;
    updateSortDirectionText();
  }

  private void updateSortDirectionText()
  {
    sortDirectionValue.setText( OrdersFilter.Sort.getDescLocResId( filterWrapper.ordersFilter.sort.desc ) );
  }

  /**
   * When no selector matches the stored API value, the label shows that raw string instead of a
   * localized name.
   */
  private void updateSortByText()
  {
    OrdersSortSelector selector = OrdersSortSelector.find( filterWrapper.ordersFilter.sort.selector );

    if ( selector != null )
    {
      sortByValue.setText( selector.getLocResId() );
    }
    else
    {
      sortByValue.setText( filterWrapper.ordersFilter.sort.selector );
    }
  }

  /**
   * Inflates three stubs. The period row opens the period menu. Both date rows open pickers that
   * share one callback, whose startDate flag says which date was picked.
   */
  private void initPeriodAndDates()
  {
    View view = periodStub.inflate();

    TextView tvLabel = view.findViewById(R.id.textview_label);
    tvLabel.setText( R.string.period);

    periodValue = view.findViewById(R.id.textview_value);
    view.setOnClickListener(this::showPeriodMenu);

    View dateStartView = dateStartStub.inflate();

    tvLabel = dateStartView.findViewById(R.id.textview_label);
    tvLabel.setText( R.string.date_start);

    dateStartValue = dateStartView.findViewById(R.id.textview_value);

    // One callback serves both pickers, and onDatePicked branches on the startDate flag.
    final DateSetCallback callback = (view1, year, monthOfYear, dayOfMonth, startDate) -> onDatePicked(view1, year, monthOfYear, dayOfMonth, startDate);

    View dateEndView = dateEndStub.inflate();

    tvLabel = dateEndView.findViewById(R.id.textview_label);
    tvLabel.setText( R.string.date_end);

    dateEndValue = dateEndView.findViewById(R.id.textview_value);

    dateStartView.setOnClickListener(view1 -> showStartDatePicker( callback, view1 ));
    dateEndView.setOnClickListener(view1 -> showEndDatePicker( callback, view1 ));

    updatePeriodTexts();
  }

  /**
   * Clears focus from the search field and hides the keyboard before showing the menu. CUSTOM is
   * left out because only picking a date sets it.
   */
  private void showPeriodMenu( View button )
  {
    hideKeyboard();

    PopupMenu menu = new PopupMenu(getActivity(), periodValue, Gravity.RIGHT);
    List<Pair<TimePeriod,Integer>> list = new ArrayList<>();

    for( TimePeriod period : TimePeriod.values() )
    {
      if ( period != TimePeriod.CUSTOM )
      {
        list.add( new Pair<TimePeriod, Integer>(period, period.locResId) );
      }
    }

    for ( final Pair<TimePeriod,Integer> pair : list )
    {
      menu.getMenu().add(pair.second).setOnMenuItemClickListener((item)->applyPeriod(pair, item));
    }

    menu.show();
  }

  /**
   * Returning true marks the menu click as handled.
   */
  private boolean applyPeriod( Pair<TimePeriod,Integer> pair, MenuItem item )
  {
    filterWrapper.applyTimePeriod(pair.first);
    updatePeriodTexts();

    return true;
  }

  /**
   * DatePicker months start at zero, hence the +1; for example, index 2 becomes month 3. A start
   * date is set to the start of the day and an end date to 23:59:59.999 of that day, in the
   * default zone. The period becomes CUSTOM only when the stored millisecond value actually
   * changes, so picking the same day again keeps a preset period.
   */
  private void onDatePicked( DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean startDate )
  {
    boolean changed;

    DateTime dateTime = DateTime.now().withDate( year, monthOfYear+1, dayOfMonth).withTimeAtStartOfDay();

    if ( !startDate ) dateTime = dateTime.withTime(23, 59, 59, 999);

    if ( startDate )
    {
      if ( filterWrapper.ordersFilter.dateStart.getMillis() != dateTime.getMillis() )
      {
        filterWrapper.ordersFilter.dateStart = dateTime;
        changed = true;
      }
      else
      {
        changed = false;
      }
    }
    else
    {
      if ( filterWrapper.ordersFilter.dateEnd.getMillis() != dateTime.getMillis() )
      {
        filterWrapper.ordersFilter.dateEnd = dateTime;
        changed = true;
      }
      else
      {
        changed = false;
      }
    }

    if ( changed )
    {
      filterWrapper.applyTimePeriod( TimePeriod.CUSTOM );
      updatePeriodTexts();
    }
  }

  private void showStartDatePicker( DateSetCallback callback, View view )
  {
    // The current start date is passed as the picker's initial selection.
    DatePickerDialogs.INSTANCE.showDatePicker( true, getContext(), getSelectedDate( true ), 0, callback );
  }

  private void showEndDatePicker( DateSetCallback callback, View view )
  {
    // The end picker opens on the stored end date, and its false flag reaches onDatePicked through
    // the callback.
    DatePickerDialogs.INSTANCE.showDatePicker( false, getContext(), getSelectedDate( false ), 0, callback );
  }

  private DateTime getSelectedDate( boolean start )
  {
    return start ? filterWrapper.ordersFilter.dateStart : filterWrapper.ordersFilter.dateEnd;
  }

  /**
   * For ALL_TIME the date labels are blanked instead of showing whatever dates are still stored.
   */
  private void updatePeriodTexts()
  {
    periodValue.setText( filterWrapper.timePeriod.locResId );

    if ( filterWrapper.timePeriod != TimePeriod.ALL_TIME )
    {
      dateStartValue.setText(Formatter.formatDateTime(filterWrapper.ordersFilter.dateStart, false, false, false));
      dateEndValue.setText(Formatter.formatDateTime(filterWrapper.ordersFilter.dateEnd, false, false, false));
    }
    else
    {
      dateStartValue.setText("");
      dateEndValue.setText("");
    }
  }

  private void updateSearchText()
  {
    editOrderSearch.setText( filterWrapper.ordersFilter.searchText );
  }

  /**
   * When the fragment is detached, getActivity returns null and nothing happens.
   */
  private void hideKeyboard()
  {
    FragmentActivity activity = getActivity();

    if ( activity != null )
    {
      InputMethodManager imm =  (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      editOrderSearch.clearFocus();
      imm.hideSoftInputFromWindow( editOrderSearch.getWindowToken(), 0);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * onFilterPersisted has an empty body, so OK sends the edited filter together with the current
   * search text.
   */
  private void saveAndDismiss()
  {
    onFilterPersisted();
    sendResult();
    dismiss();
  }

  private void dismissDialog()
  {
    dismiss();
  }

  /**
   * Reset sends a fresh default filter. It clears the search box first, so sendResult stores an
   * empty search text, and then it closes the dialog without any confirmation.
   */
  private void resetFilter()
  {
    filterWrapper = OrdersFilterWrapper.newInstance();
    editOrderSearch.setText( "" );
    sendResult();
    dismiss();
  }

  private void onFilterPersisted()
  {
  }

  /**
   * This reads the search box, so it must run while the dialog's views exist. It needs a target
   * fragment set through setTargetFragment, and it calls that fragment's onActivityResult directly
   * with its request code and RESULT_OK after the filter has been saved.
   */
  private void sendResult()
  {
    Intent intent = new Intent();
    filterWrapper.ordersFilter.searchText = editOrderSearch.getText().toString();
    OrdersFilterWrapper.saveFilter( filterWrapper );
    intent.putExtra( "extra_search_filter", JsonUtils.toJson( filterWrapper ) );
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
  }

  /**
   * This is the tag the list fragment uses when it shows this dialog.
   */
  public String getDialogTag()
  {
    return "ClosedOrdersFilterFragment";
  }
}

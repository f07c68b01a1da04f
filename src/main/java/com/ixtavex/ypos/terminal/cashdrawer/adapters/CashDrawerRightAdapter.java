/*
 * Builds the right-hand menu of the cash drawer screen as a RecyclerView list, with each row
 * chosen by the RowType enum. Each constant supplies a layout and a holder factory, and its
 * sequential id serves as the view type that createRowViewHolder maps back to the constant. The
 * list stays empty until setCashierOpen fills it, and setDrawerInfo then redraws only the summary
 * row. Holders read cashierOpen, drawerInfo and subtitle straight from the adapter when bound. A
 * click on a row calls into the CashDrawerFragment of the owning CashDrawerRightFragment to show
 * the matching panel. subtitle holds the host title, which each selectable row compares with its
 * own fragment tag.
 */
package com.ixtavex.ypos.terminal.cashdrawer.adapters;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerRightFragment;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.misc.Selectable;
import com.ixtavex.ypos.terminal.common.misc.SelectionHelper;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;

import java.util.ArrayList;
import java.util.List;

public class CashDrawerRightAdapter extends RecyclerView.Adapter {

    public static class AddTipsViewHolder extends SelectableRowViewHolder {

        public AddTipsViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            view.setOnClickListener(view1 -> openAddTips(adapter, view1));
            title.setText(R.string.add_tips);
            icon.setImageResource(R.drawable.ic_add_tips);
        }

        /**
         * Opens the tips panel through showFourthFragment of the current CashDrawerFragment.
         */
        private static void openAddTips(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            drawerFragment.showFourthFragment();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            // Feeds cashierOpen to the selection helper's enabled flag, so this row's selection
            // state follows whether the cashier is open. It is set before any bind, since only
            // setCashierOpen fills the rows.
            setSelected(adapter.cashierOpen);
        }

        @Override
        protected boolean matchesFragment(String tag) {
            // Used by isSelectable, so the host title must equal this exact string for the row to
            // count as selectable.
            return "CashDrawerAddTipsFragment".equals(tag);
        }
    }

    public static class BankWithdrawViewHolder extends SelectableRowViewHolder {

        public BankWithdrawViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            view.setOnClickListener(view1 -> openBankWithdraw(adapter, view1));
            title.setText(R.string.bank_withdraw);
            icon.setImageResource(R.drawable.ic_bank);
        }

        private static void openBankWithdraw(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            // The bank withdraw row maps to the third panel.
            drawerFragment.showThirdFragment();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            setSelected(adapter.cashierOpen);
        }

        @Override
        protected boolean matchesFragment(String tag) {
            return "CashDrawerBankWithdrawFragment".equals(tag);
        }
    }

    public static class CashDrawerCheckViewHolder extends SelectableRowViewHolder {

        public CashDrawerCheckViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            view.setOnClickListener(view1 -> openCashDrawerCheck(adapter, view1));
            title.setText(R.string.cash_drawer_check);
            icon.setImageResource(R.drawable.ic_cashdrawer_check);
        }

        private static void openCashDrawerCheck(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            // The check row maps to the second panel.
            drawerFragment.showSecondFragment();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            setSelected(adapter.cashierOpen);
        }

        @Override
        protected boolean matchesFragment(String tag) {
            return "CashDrawerCheckFragment".equals(tag);
        }
    }

    /**
     * A single row that switches between cashier in and cashier out. It never calls setSelected,
     * so cashierOpen changes only its text, icon and click target.
     */
    public static class CashierInOutViewHolder extends SelectableRowViewHolder {

        public CashierInOutViewHolder(View v, final CashDrawerRightAdapter adapter) {
            super(v, adapter);

            v.setOnClickListener(view -> toggleCashierInOut(adapter, view));
        }

        /**
         * With the cashier open, a click shows the first panel; otherwise it shows the closed
         * drawer. The label set in bind names that action, so an open cashier sees "cashier out".
         */
        private static void toggleCashierInOut(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            if (adapter.cashierOpen) {
                drawerFragment.showFirstFragment();
            } else {
                drawerFragment.showClosedDrawer();
            }
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            title.setText(adapter.cashierOpen ? R.string.cashier_out : R.string.cashier_in);
            icon.setImageResource(adapter.cashierOpen ? R.drawable.ic_cashier_out : R.drawable.ic_cashier_in);
        }

        @Override
        protected boolean matchesFragment(String tag) {
            // Either tag matches, so the row stays selectable in both states.
            return "CashDrawerCashierInFragment".equals(tag) || "CashDrawerCashierOutFragment".equals(tag);
        }
    }

    public static class DateViewHolder extends SelectableRowViewHolder {

        public DateViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            title.setText(R.string.today);
            view.setOnClickListener(view1 -> openSummary(adapter, view1));
        }

        /**
         * Unlike the other rows, this goes through the right fragment's refreshHost rather than
         * the CashDrawerFragment.
         */
        private static void openSummary(CashDrawerRightAdapter adapter, View view) {
            adapter.fragment.refreshHost();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            icon.setImageResource(R.drawable.ic_calendar_24);
            // The date is read from Clock at bind time, so it changes only when the row is bound
            // again, for example after refreshRows.
            details.setText(Formatter.formatDateTime(Clock.now(), false, false, false));
        }

        @Override
        protected boolean matchesFragment(String tag) {
            return "CashDrawerSummaryFragment".equals(tag);
        }
    }

    public static class PerformanceViewHolder extends SelectableRowViewHolder {

        public PerformanceViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            view.setOnClickListener(view1 -> openPerformance(adapter, view1));
            title.setText(R.string.performance);
            icon.setImageResource(R.drawable.ic_performance);
        }

        private static void openPerformance(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            // The performance row maps to showPerformance.
            drawerFragment.showPerformance();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            setSelected(adapter.cashierOpen);
        }

        @Override
        protected boolean matchesFragment(String tag) {
            return "CashDrawerPerformanceFragment".equals(tag);
        }
    }

    /**
     * Serves both SEPARATOR and DUMMY_HEADER_NO_PADDING. Its layouts carry no data, so bind does
     * nothing, and refreshVisibleRows skips it because it is not a SelectableRowViewHolder.
     */
    public static class SeparatorViewHolder extends RowViewHolder {

        public SeparatorViewHolder(View view, CashDrawerRightAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void bind(int position) {
        }
    }

    /**
     * Shows two drawer balances and sizes itself once, at creation, to the room left on screen.
     * Its TextViews are filled by ButterKnife from RowViewHolder's constructor.
     */
    public static class SimpleSummaryViewHolder extends RowViewHolder {

        @BindView(R.id.left_value)
        TextView leftValue;

        @BindView(R.id.right_value)
        TextView rightValue;

        public SimpleSummaryViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            view.setOnClickListener(view1 -> openDetails(adapter, view1));

            // Fit the summary row into the screen space left by the bottom panel and the eight chooser rows
            final Resources res = view.getResources();
            final int bottomHeight = res.getDimensionPixelSize(R.dimen.bottom_panel_height);
            // Eight is the number of rows in refreshRows that use order_li_chooser_horizontal:
            // DATE, CASHIER_IN_OUT and the six action rows.
            final int otherItems = (8 * res.getDimensionPixelSize(R.dimen.order_li_chooser_horizontal_height));
            final Point screenSize = DeviceUtils.getScreenSize();
            // Clamps the leftover height to between 78dp and 150dp, and the outer max means the
            // 78dp floor wins last. Example, taking dp as pixels: a screen of 800 with a bottom
            // panel of 100 and rows of 64 leaves 800 - 100 - 512 = 188, which is capped to 150. A
            // leftover of 50 is raised to 78.
            int maxHeight = Math.max(Math.min(screenSize.y - bottomHeight - otherItems, DeviceUtils.dpToPx(150.0F)), DeviceUtils.dpToPx(78.0F));
            // Puts half of the height beyond 70dp above the content. A height of 150 gives (150 -
            // 70) / 2 = 40 and 78 gives 4; integer division drops an odd pixel.
            int paddingTop = (maxHeight - DeviceUtils.dpToPx(70.0F)) / 2;

            view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());

            // The cast holds because createRowViewHolder inflates with the RecyclerView as parent,
            // which gives the view RecyclerView.LayoutParams.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.height = maxHeight;
            view.setLayoutParams(params);
        }

        private static void openDetails(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            // A click on the summary opens the full summary view.
            drawerFragment.showSummary();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            // drawerInfo stays null until setDrawerInfo, so both sides show the loading text. Once
            // it is set, the left side shows calculatedBalance and the right side shows balance.
            if (adapter.drawerInfo == null) {
                leftValue.setText(R.string.loading);
                rightValue.setText(R.string.loading);
            } else {
                leftValue.setText(Formatter.formatAmount(adapter.drawerInfo.calculatedBalance));
                rightValue.setText(Formatter.formatAmount(adapter.drawerInfo.balance));
            }
        }
    }

    /**
     * Each constant pairs a layout with a holder factory. The chooser rows share one layout but
     * keep distinct ids, so RecyclerView never reuses a holder of one row type for another.
     */
    enum RowType {
        SEPARATOR(R.layout.base_ruler) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new SeparatorViewHolder(v, adapter);
            }
        },
        DUMMY_HEADER_NO_PADDING(R.layout.order_li_dummy_header_no_padding) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new SeparatorViewHolder(v, adapter);
            }
        },
        DATE(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new DateViewHolder(v, adapter);
            }
        },
        SIMPLE_SUMMARY(R.layout.cashdrawer_li_simple_summary) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new SimpleSummaryViewHolder(v, adapter);
            }
        },
        CASHIER_IN_OUT(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new CashierInOutViewHolder(v, adapter);
            }
        },
        CASH_DRAWER_CHECK(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new CashDrawerCheckViewHolder(v, adapter);
            }
        },
        BANK_WITHDRAW(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new BankWithdrawViewHolder(v, adapter);
            }
        },
        ADD_TIPS(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new AddTipsViewHolder(v, adapter);
            }
        },
        CASH_IN(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new CashInViewHolder(v, adapter);
            }
        },
        CASH_OUT(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new CashOutViewHolder(v, adapter);
            }
        },
        PERFORMANCE(R.layout.order_li_chooser_horizontal) {
            @Override
            RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter) {
                return new PerformanceViewHolder(v, adapter);
            }
        };

        /**
         * Cached once because values() returns a new array on every call; getById scans this copy.
         */
        private static RowType[] values = values();
        /**
         * Constants are built in declaration order, so ids run from 0 for SEPARATOR to 10 for
         * PERFORMANCE. The counter lives in a nested class because an enum's instance initializers
         * may not read the enum's own non-constant static fields.
         */
        public int id = IdCounter.nextId++;

        private final int layoutRes;

        RowType(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        /**
         * A linear search over the eleven types that returns null when no id matches. Example:
         * view type 3 gives back SIMPLE_SUMMARY.
         */
        public static RowType getById(int id) {
            for (RowType type : CashDrawerRightAdapter.RowType.values) {
                if (id == type.id) {
                    return type;
                }
            }
            return null;
        }

        abstract RowViewHolder getViewHolder(View v, CashDrawerRightAdapter adapter);

        // Hands out sequential view type ids to the enum constants
        private static class IdCounter {

            /**
             * Starts at zero, the default for a static int, and advances once per constant.
             */
            public static int nextId;
        }
    }

    /**
     * Base for the menu rows that can carry a selection decoration. The SelectionHelper is given
     * this holder as its Selectable.
     */
    public static abstract class SelectableRowViewHolder extends RowViewHolder implements Selectable {

        /**
         * These are filled by onInit rather than by ButterKnife, and subclass constructors set
         * title and icon right after super(...), so the fields must already hold views by then.
         * They have no initializers; if onInit runs inside the super constructor, an initializer
         * here would run afterwards and reset them.
         */
        public ImageView icon;
        public TextView title;
        public TextView details;
        public ViewStub selectionStub;
        public View rowView;

        private final SelectionHelper selectionHelper = new SelectionHelper(this);

        public SelectableRowViewHolder(View view, CashDrawerRightAdapter adapter) {
            super(view, adapter);
        }

        @Override
        protected void onInit() {
            icon = (ImageView) findView(R.id.icon);
            title = (TextView) findView(R.id.title);
            details = (TextView) findView(R.id.details);
            selectionStub = (ViewStub) findView(R.id.selection_decorator_stub);
            rowView = itemView;
        }

        @Override
        public void bind(int position) {
            // Subclasses call this first and then setSelected, so the enabled flag they set is the
            // last change made in a bind.
            selectionHelper.update();
        }

        protected abstract boolean matchesFragment(String tag);

        protected void setSelected(boolean selected) {
            selectionHelper.setEnabled(selected);
        }

        public void refreshSelection() {
            selectionHelper.refresh();
        }

        @Override
        public boolean isSelectable() {
            // Reads subtitle as last stored by refreshRows or refreshVisibleRows.
            return matchesFragment(adapter.subtitle);
        }
    }

    public static class RowViewHolder extends BaseViewHolder {

        protected final CashDrawerRightAdapter adapter;

        public RowViewHolder(View view, CashDrawerRightAdapter adapter) {
            super(view);

            this.adapter = adapter;
            ButterKnife.bind(this, view);
        }

        /**
         * The default does nothing; subclasses override it to read the adapter's current state.
         */
        public void bind(int position) {
        }
    }

    /**
     * Set only through setCashierOpen, which is also the only path that fills rows, so every bind
     * that reads this value runs after it has been set.
     */
    private Boolean cashierOpen;
    private CashDrawerInfo drawerInfo;
    private final CashDrawerRightFragment fragment;
    private List<RowType> rows = new ArrayList<>();
    private RecyclerView recyclerView;
    private String subtitle = "";

    public CashDrawerRightAdapter(CashDrawerRightFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Swaps in the fixed list of ten rows and redraws all of them, because a change of cashierOpen
     * alters the selection of six rows and the text of CASHIER_IN_OUT. SEPARATOR is not used here.
     * SIMPLE_SUMMARY lands at position 2.
     */
    private void refreshRows() {
        subtitle = fragment.getHostTitle();

        List<RowType> list = new ArrayList<>();
        list.add(RowType.DUMMY_HEADER_NO_PADDING);
        list.add(RowType.DATE);
        list.add(RowType.SIMPLE_SUMMARY);
        list.add(RowType.CASHIER_IN_OUT);
        list.add(RowType.CASH_DRAWER_CHECK);
        list.add(RowType.BANK_WITHDRAW);
        list.add(RowType.ADD_TIPS);
        list.add(RowType.CASH_IN);
        list.add(RowType.CASH_OUT);
        list.add(RowType.PERFORMANCE);

        rows = list;
        notifyDataSetChanged();
    }

    /**
     * Looked up on each click rather than stored, so rows act on whatever CashDrawerFragment the
     * right fragment returns at that moment.
     */
    private CashDrawerFragment getDrawerFragment() {
        return fragment.getCashDrawerFragment();
    }

    /**
     * Maps a view type id back to its RowType, inflates that layout without attaching it, and lets
     * the constant build the holder. Example: id 4 gives CASHIER_IN_OUT,
     * order_li_chooser_horizontal and a CashierInOutViewHolder.
     */
    public RowViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
        RowType type = RowType.getById(viewType);
        final View v = LayoutInflater.from(fragment.getContext()).inflate(type.layoutRes, parent, false);
        return type.getViewHolder(v, this);
    }

    public void bindViewHolder(RowViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the RowType id rather than the position, so all rows of one type share a holder
        // pool.
        return rows.get(position).id;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept so refreshVisibleRows can reach the attached child views.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared only when the stored view is the one detaching, so detaching from another
        // RecyclerView keeps the current reference.
        if (recyclerView == this.recyclerView) {
            this.recyclerView = null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The adapter is declared raw, so holders arrive as plain ViewHolders. The cast holds
        // because each one comes from createRowViewHolder.
        bindViewHolder((RowViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createRowViewHolder(parent, viewType);
    }

    /**
     * Stores the new host title and refreshes selection only on holders currently attached,
     * without rebinding. Separator and summary holders are skipped, and rows out of view are not
     * touched.
     */
    public void refreshVisibleRows() {
        subtitle = fragment.getHostTitle();

        if (this.recyclerView != null) {
            for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
                final View child = this.recyclerView.getChildAt(i);
                final RecyclerView.ViewHolder holder = this.recyclerView.getChildViewHolder(child);
                if (holder instanceof SelectableRowViewHolder) {
                    ((SelectableRowViewHolder) holder).refreshSelection();
                }
            }
        }
    }

    public void setCashierOpen(Boolean cashierOpen) {
        this.cashierOpen = cashierOpen;
        refreshRows();
    }

    public void setDrawerInfo(CashDrawerInfo drawerInfo) {
        // Only the summary row reads drawerInfo, so only its position is redrawn. Before
        // setCashierOpen the rows are empty, so indexOf gives -1 and nothing is notified; the
        // value then appears when refreshRows redraws the list.
        this.drawerInfo = drawerInfo;
        notifyRowChanged(RowType.SIMPLE_SUMMARY);
    }

    private void notifyRowChanged(RowType type) {
        final int position = rows.indexOf(type);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public static class CashInViewHolder extends SelectableRowViewHolder {

        public CashInViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            view.setOnClickListener(view1 -> openCashIn(adapter, view1));
            title.setText(R.string.cash_in);
            icon.setImageResource(R.drawable.ic_cashin);
        }

        private static void openCashIn(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            // Cash in opens showClosedInputFragment, while cash out below uses showFifthFragment.
            drawerFragment.showClosedInputFragment();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            setSelected(adapter.cashierOpen);
        }

        @Override
        protected boolean matchesFragment(String tag) {
            return "CashDrawerCashInFragment".equals(tag);
        }
    }

    public static class CashOutViewHolder extends SelectableRowViewHolder {

        public CashOutViewHolder(View view, final CashDrawerRightAdapter adapter) {
            super(view, adapter);

            view.setOnClickListener(view1 -> openCashOut(adapter, view1));
            title.setText(R.string.cash_out);
            icon.setImageResource(R.drawable.ic_cashout);
        }

        private static void openCashOut(CashDrawerRightAdapter adapter, View view) {
            final CashDrawerFragment drawerFragment = adapter.getDrawerFragment();
            drawerFragment.showFifthFragment();
        }

        @Override
        public void bind(int position) {
            super.bind(position);

            setSelected(adapter.cashierOpen);
        }

        @Override
        protected boolean matchesFragment(String tag) {
            return "CashDrawerCashOutFragment".equals(tag);
        }
    }
}

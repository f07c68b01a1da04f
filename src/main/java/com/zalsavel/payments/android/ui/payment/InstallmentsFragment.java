/*
 * Shows a transaction total in a collapsing app bar above a two-column grid of payment choices
 * built from a SelectInstallment state. onSelectInstallment checks whether the options differ by
 * card type, by installment count or both, picks one of three builders for the item list, sets the
 * total text and installs a fresh Adapter whose GridLayoutManager gives headers and full-size
 * buttons both columns and half-size buttons one. Tapping a button sends a SelectInstallment view
 * intent with that button's option, and the back button sends Cancel. An app bar offset listener
 * lowers the total's auto-size ceiling as the bar collapses. onViewCreated must run before
 * onSelectInstallment, because it assigns the list and totalAmount fields that the latter uses.
 */
package com.zalsavel.payments.android.ui.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.payment.CardType;
import com.zalsavel.payments.android.payment.InstallmentOption;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class InstallmentsFragment extends PaymentFragment {
    /**
     * Shared Function0 that builds a new fragment each time it is invoked; its private constructor
     * makes this the only instance.
     */
    public static final Factory Factory = new Factory();

    /**
     * Assigned in onViewCreated and null before then; onSelectInstallment replaces its layout
     * manager and adapter on every state.
     */
    private RecyclerView list;
    private TextView totalAmount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The timeout makes the enter transition start after at most one second, even if
        // onSelectInstallment never calls startPostponedEnterTransition.
        postponeEnterTransition(1L, TimeUnit.SECONDS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.payment_fragment_installments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.listInstallmentsOptions);
        this.totalAmount = view.findViewById(R.id.totalAmount);

        TypedValue outValue = new TypedValue();
        // The float stored in this resource is used below as the fraction of the root view's
        // height that the collapsing toolbar gets; resolveRefs true follows references to the
        // final value.
        requireContext().getResources().getValue(R.integer.guide_line_outer_area_bottom, outValue, true);
        final float guideline = outValue.getFloat();

        // getDimension returns pixels, which matches the COMPLEX_UNIT_PX unit that setAutoSizeText
        // passes to the auto-size configuration.
        final float maxTotalAmountFontSize = requireContext().getResources().getDimension(R.dimen.installments_font_size_max);
        final float minTotalAmountFontSize = requireContext().getResources().getDimension(R.dimen.installments_font_size_min);

        final TextView totalHeader = view.findViewById(R.id.totalHeader);
        final AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
        final CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.collapsingToolbar);
        final View backButton = view.findViewById(R.id.backButton);
        final androidx.interpolator.view.animation.FastOutSlowInInterpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses, so the absolute value is the distance already scrolled.
                float offset = Math.abs((float) verticalOffset);
                // Remaining distance before the bar is fully collapsed; it never goes below zero,
                // so the comparison below cannot divide by zero even when the back button has zero
                // height.
                float offsetLimit = appBarLayout.getTotalScrollRange() - offset;
                float maxOffsetLimit = (float) backButton.getHeight() * 1.25F;
                // For instance, a 40 px back button gives a 50 px threshold, and 25 px of
                // remaining scroll gives a fraction of 0.5.
                float fraction = offsetLimit / maxOffsetLimit;
                // While at least 1.25 back-button heights of scroll remain, the header stays
                // visible and the total may use its full maximum size.
                if (offsetLimit >= maxOffsetLimit) {
                    totalHeader.setVisibility(View.VISIBLE);
                    setAutoSizeText(InstallmentsFragment.this.totalAmount, minTotalAmountFontSize, maxTotalAmountFontSize, maxTotalAmountFontSize);
                } else {
                    totalHeader.setVisibility(View.INVISIBLE);
                    // The fraction is in [0, 1) here and FastOutSlowIn reshapes it; the result
                    // scaled by the maximum becomes the new auto-size ceiling, which
                    // setAutoSizeText raises to at least min + 1.
                    float interpolation = interpolator.getInterpolation(fraction);
                    setAutoSizeText(InstallmentsFragment.this.totalAmount, minTotalAmountFontSize, maxTotalAmountFontSize, interpolation * maxTotalAmountFontSize);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                viewIntent(PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });

        // Sizes the collapsing toolbar once the view has been laid out
        view.post(() -> {
            ViewGroup.LayoutParams params = collapsingToolbarLayout.getLayoutParams();
            // Posted so the view has been laid out and getHeight is non-zero; for instance, a 2000
            // px root with a 0.4 guideline gives an 800 px toolbar.
            params.height = (int) (view.getHeight() * guideline);
            collapsingToolbarLayout.setLayoutParams(params);
        });
    }

    @Override
    protected void onSelectInstallment(@NonNull final PaymentViewModel.State.SelectInstallment state) {
        List<Adapter.Item> items;

        // collectionSizeOrDefault returns the size of a Collection and 10 for other iterables, and
        // is used only as a capacity hint.
        List<CardType> cardTypes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(state.getOptions(), 10));
        for (InstallmentOption option : state.getOptions()) {
            cardTypes.add(option.getCardType());
        }
        // True only when at least two different card types appear among the options.
        boolean isSeveralCardTypes = CollectionsKt.distinct(cardTypes).size() > 1;

        List<Integer> installments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(state.getOptions(), 10));
        for (InstallmentOption option : state.getOptions()) {
            installments.add(option.getInstallments());
        }
        boolean isSeveralInstallments = CollectionsKt.distinct(installments).size() > 1;

        // Options that share one card type and one installment count, including an empty option
        // list, match no branch and end in AssertionError.
        if (isSeveralCardTypes && isSeveralInstallments) {
            items = onSelectAccountAndInstallments(state.getInfo(), state.getOptions());
        } else if (isSeveralCardTypes) {
            items = onSelectAccount(state.getOptions());
        } else if (isSeveralInstallments) {
            items = onSelectInstallments(state.getInfo(), state.getOptions());
        } else {
            throw new AssertionError("Not supported state");
        }

        totalAmount.setText(FormatterKt.formatCurrency(state.getInfo().getCurrency(), state.getInfo().getAmount()));

        // The callback returns Unit.INSTANCE to satisfy Kotlin's Function1 signature; every tap
        // becomes a SelectInstallment view intent.
        Adapter adapter = new Adapter(requireContext(), items, option -> {
            viewIntent(new PaymentViewModel.ViewIntent.SelectInstallment(option));
            return Unit.INSTANCE;
        });

        // Each state gets a new adapter and the grid layout manager it built, because the span
        // sizes depend on that adapter's items.
        this.list.setLayoutManager(adapter.getLayoutManager());
        this.list.setAdapter(adapter);
        // Ends the postponement begun in onCreate once the list has content to show.
        startPostponedEnterTransition();
    }

    /**
     * Used when options differ in both card type and installment count: a one-installment header,
     * full-size buttons for the first single-installment debit and credit options, an installments
     * header, then one half-size button per multi-installment option in input order, of any card
     * type. A NoSuchElementException is thrown when either single-installment card option is
     * absent.
     */
    private final List<Adapter.Item> onSelectAccountAndInstallments(final TransactionInfo info, List<InstallmentOption> options) {
        List<Adapter.Item> list = new ArrayList<>();
        list.add(new Adapter.Item.SectionHeader(getString(R.string.one_installment), TextView.BufferType.NORMAL));

        InstallmentOption debit = null;
        for (InstallmentOption option : options) {
            if (option.getCardType() == CardType.Debit && option.getInstallments() == 1) {
                debit = option;
                break;
            }
        }
        if (debit == null) {
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        list.add(new Adapter.Item.FullSizeButton(debit, getString(R.string.account_type_selection_debit), TextView.BufferType.NORMAL));

        InstallmentOption credit = null;
        for (InstallmentOption option : options) {
            if (option.getCardType() == CardType.Credit && option.getInstallments() == 1) {
                credit = option;
                break;
            }
        }
        if (credit == null) {
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        list.add(new Adapter.Item.FullSizeButton(credit, getString(R.string.account_type_selection_credit), TextView.BufferType.NORMAL));
        list.add(new Adapter.Item.SectionHeader(getString(R.string.installments_title), TextView.BufferType.NORMAL));

        List<InstallmentOption> multiple = new ArrayList<>();
        for (InstallmentOption option : options) {
            if (option.getInstallments() > 1) {
                multiple.add(option);
            }
        }
        List<Adapter.Item> buttons = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(multiple, 10));
        for (InstallmentOption option : multiple) {
            // Per-installment amount, for instance an amount of 1000 over 4 installments gives
            // 250, shown as "4 x " followed by the formatted 250.
            CharSequence amount = FormatterKt.formatCurrency(info.getCurrency(), info.getAmount() / option.getInstallments());
            String prefix = option.getInstallments() + " x ";
            String text = prefix + amount;
            // The span indices below come from the unparsed string, so they cover the amount only
            // while fromHtml leaves the text's length unchanged; for instance a 4-character prefix
            // and a 6-character amount color characters 4 to 10.
            SpannableStringBuilder builder = new SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textSecondary)), prefix.length(), text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // SPANNABLE keeps the color span when the TextView stores the text.
            buttons.add(new Adapter.Item.HalfSizeButton(option, builder, TextView.BufferType.SPANNABLE));
        }
        list.addAll(buttons);
        return list;
    }

    /**
     * Used when every option has the same card type but installment counts differ: the first
     * single-installment option becomes a full-size button, then an installments header and one
     * half-size button per option with more than one installment. It throws NoSuchElementException
     * when no option has exactly one installment.
     */
    private final List<Adapter.Item> onSelectInstallments(final TransactionInfo info, List<InstallmentOption> options) {
        List<Adapter.Item> list = new ArrayList<>();

        InstallmentOption single = null;
        for (InstallmentOption option : options) {
            if (option.getInstallments() == 1) {
                single = option;
                break;
            }
        }
        if (single == null) {
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        list.add(new Adapter.Item.FullSizeButton(single, getString(R.string.one_installment), TextView.BufferType.NORMAL));
        list.add(new Adapter.Item.SectionHeader(getString(R.string.installments_title), TextView.BufferType.NORMAL));

        List<InstallmentOption> multiple = new ArrayList<>();
        for (InstallmentOption option : options) {
            if (option.getInstallments() > 1) {
                multiple.add(option);
            }
        }
        List<Adapter.Item> buttons = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(multiple, 10));
        for (InstallmentOption option : multiple) {
            CharSequence amount = FormatterKt.formatCurrency(info.getCurrency(), info.getAmount() / option.getInstallments());
            String prefix = option.getInstallments() + " x ";
            String text = prefix + amount;
            SpannableStringBuilder builder = new SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textSecondary)), prefix.length(), text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            buttons.add(new Adapter.Item.HalfSizeButton(option, builder, TextView.BufferType.SPANNABLE));
        }
        list.addAll(buttons);
        return list;
    }

    /**
     * Used when card types differ but every option shares one installment count, so the count is
     * not checked: the first Debit and first Credit options become full-size buttons under a
     * one-installment header. Other card types get no button, and a NoSuchElementException is
     * thrown when either Debit or Credit is absent.
     */
    private final List<Adapter.Item> onSelectAccount(List<InstallmentOption> options) {
        List<Adapter.Item> list = new ArrayList<>();
        list.add(new Adapter.Item.SectionHeader(getString(R.string.one_installment), TextView.BufferType.NORMAL));

        InstallmentOption debit = null;
        for (InstallmentOption option : options) {
            if (option.getCardType() == CardType.Debit) {
                debit = option;
                break;
            }
        }
        if (debit == null) {
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        list.add(new Adapter.Item.FullSizeButton(debit, getString(R.string.account_type_selection_debit), TextView.BufferType.NORMAL));

        InstallmentOption credit = null;
        for (InstallmentOption option : options) {
            if (option.getCardType() == CardType.Credit) {
                credit = option;
                break;
            }
        }
        if (credit == null) {
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        list.add(new Adapter.Item.FullSizeButton(credit, getString(R.string.account_type_selection_credit), TextView.BufferType.NORMAL));
        return list;
    }

    /**
     * Sizes are truncated to whole pixels with a 1 px step; for instance min 20.7 and textSize
     * 12.3 give min 20 and max 21, because the ceiling is raised to min + 1 so that auto-sizing
     * always has a range wider than zero.
     */
    private final void setAutoSizeText(TextView textView, final float minTextSize, final float maxTextSize, final float textSize) {
        int min = (int) minTextSize;
        // coerceIn throws IllegalArgumentException if min + 1 exceeds the truncated maximum, so
        // the two dimension resources must be at least one pixel apart after truncation.
        int max = RangesKt.coerceIn((int) textSize, min + 1, (int) maxTextSize);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, min, max, 1, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * Binds header and button items to TextViews and owns the two-column GridLayoutManager whose
     * span sizes follow each item's view type.
     */
    private static final class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        @NonNull
        private final List<Item> items;
        @NonNull
        private final Context context;
        @NonNull
        private final Function1<? super InstallmentOption, Unit> onItemClick;
        @NonNull
        private final RecyclerView.LayoutManager layoutManager;

        public final RecyclerView.LayoutManager getLayoutManager() {
            return this.layoutManager;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int rid;
            switch (viewType) {
                case ViewType.HEADER:
                    rid = R.layout.payment_item_installment_header; break;
                // Both button kinds inflate the same layout; only the span size in the layout
                // manager tells them apart.
                case ViewType.HALF_SIZE_BUTTON:
                case ViewType.FULL_SIZE_BUTTON:
                    rid = R.layout.payment_item_installment_option; break;
                default:
                    throw new AssertionError("Unknown viewType " + viewType);
            }
            // Every inflated layout must contain a TextView with id content, which ViewHolder
            // looks up.
            return new ViewHolder(View.inflate(this.context, rid, null));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).getViewType();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Item item = this.items.get(position);
            // Buttons get a new click listener on every bind, replacing the old one, so a recycled
            // holder always reports the option it currently shows.
            if (item instanceof Item.FullSizeButton) {
                bindButton(holder.getContent(), ((Item.FullSizeButton) item).getText(), ((Item.FullSizeButton) item).getTextType(), ((Item.FullSizeButton) item).getOption());
            } else if (item instanceof Item.HalfSizeButton) {
                bindButton(holder.getContent(), ((Item.HalfSizeButton) item).getText(), ((Item.HalfSizeButton) item).getTextType(), ((Item.HalfSizeButton) item).getOption());
            } else if (item instanceof Item.SectionHeader) {
                bindHeader(holder.getContent(), ((Item.SectionHeader) item).getText(), ((Item.SectionHeader) item).getTextType());
            }

        }

        private final void bindButton(TextView button, CharSequence text, TextView.BufferType type, final InstallmentOption option) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The option is captured when the item is bound, so the callback receives the
                    // option of the item at this position at bind time.
                    getOnItemClick().invoke(option);
                }
            });

            button.setText(text, type);
        }

        private final void bindHeader(TextView header, CharSequence text, TextView.BufferType type) {
            header.setText(text, type);
        }

        @NonNull
        public final Function1<? super InstallmentOption, Unit> getOnItemClick() {
            return this.onItemClick;
        }

        public Adapter(@NonNull final Context context, @NonNull List<? extends Item> items, @NonNull Function1<? super InstallmentOption, Unit> onItemClick) {
            super();

            this.context = context;
            // The caller's list is kept by reference, not copied, and is read for counts, view
            // types and binding.
            this.items = (List<Item>) items;
            this.onItemClick = onItemClick;
            // Two columns: full-width items take both, half-size buttons share a row in pairs, and
            // an odd last half-size button sits alone.
            GridLayoutManager manager = new GridLayoutManager(this.context, 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Calls the adapter's getItemViewType, so spans are derived from the same item
                    // list that is being bound.
                    int viewType = getItemViewType(position);
                    switch (viewType) {
                        case ViewType.HEADER:
                        case ViewType.FULL_SIZE_BUTTON:
                            return 2;
                        case ViewType.HALF_SIZE_BUTTON:
                            return 1;
                        default:
                            throw new AssertionError("Unknown viewType " + viewType);
                    }
                }
            });
            this.layoutManager = manager;
        }

        /**
         * Base for list rows; the private constructor limits subclasses to the nested ones, each
         * fixing its own ViewType constant.
         */
        public abstract static class Item {
            private Item(@ViewType int viewType) {
                this.viewType = viewType;
            }

            private final int viewType;

            public final int getViewType() {
                return this.viewType;
            }

            /**
             * A button spanning both grid columns, carrying the option reported when it is tapped.
             */
            public static final class FullSizeButton extends Item {
                @NonNull
                private final InstallmentOption option;
                @NonNull
                private final CharSequence text;
                @NonNull
                private final TextView.BufferType textType;


                public FullSizeButton(@NonNull InstallmentOption option, @NonNull CharSequence text, @NonNull TextView.BufferType textType) {
                    super(ViewType.FULL_SIZE_BUTTON);
                    this.option = option;
                    this.text = text;
                    this.textType = textType;
                }

                @NonNull
                public final InstallmentOption getOption() {
                    return this.option;
                }

                @NonNull
                public final CharSequence getText() {
                    return this.text;
                }

                @NonNull
                public final TextView.BufferType getTextType() {
                    return this.textType;
                }
            }

            /**
             * A button taking one grid column, used for multi-installment options with spanned
             * text.
             */
            public static final class HalfSizeButton extends Item {
                @NonNull
                private final InstallmentOption option;
                @NonNull
                private final CharSequence text;
                @NonNull
                private final TextView.BufferType textType;


                public HalfSizeButton(@NonNull InstallmentOption option, @NonNull CharSequence text, @NonNull TextView.BufferType textType) {
                    super(ViewType.HALF_SIZE_BUTTON);
                    this.option = option;
                    this.text = text;
                    this.textType = textType;
                }

                @NonNull
                public final InstallmentOption getOption() {
                    return this.option;
                }

                @NonNull
                public final CharSequence getText() {
                    return this.text;
                }

                @NonNull
                public final TextView.BufferType getTextType() {
                    return this.textType;
                }
            }

            /**
             * A full-width title row with no option and no click handling.
             */
            public static final class SectionHeader extends Item {
                @NonNull
                private final CharSequence text;
                @NonNull
                private final TextView.BufferType textType;


                public SectionHeader(@NonNull CharSequence text, @NonNull TextView.BufferType textType) {
                    super(ViewType.HEADER);
                    this.text = text;
                    this.textType = textType;
                }

                @NonNull
                public final CharSequence getText() {
                    return this.text;
                }

                @NonNull
                public final TextView.BufferType getTextType() {
                    return this.textType;
                }
            }
        }

        /**
         * Caches the content TextView so binding does not search the view tree again.
         */
        public static final class ViewHolder extends RecyclerView.ViewHolder {
            @NonNull
            private final TextView content;

            public ViewHolder(@NonNull View viewItem) {
                super(viewItem);
                content = viewItem.findViewById(R.id.content);
            }

            @NonNull
            public final TextView getContent() {
                return content;
            }
        }

        /**
         * The annotation exists only in source; the constants are the values returned by
         * getItemViewType and matched in onCreateViewHolder and getSpanSize.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface ViewType {
            int FULL_SIZE_BUTTON = 0;
            int HALF_SIZE_BUTTON = 1;
            int HEADER = 2;
        }
    }

    public static final class Factory implements Function0<InstallmentsFragment> {
        /**
         * Private so that the shared Factory field is the only instance.
         */
        private Factory() {
        }

        @Override
        public InstallmentsFragment invoke() {
            return new InstallmentsFragment();
        }
    }
}

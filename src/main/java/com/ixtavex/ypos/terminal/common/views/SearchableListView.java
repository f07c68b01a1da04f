/*
 * Builds a vertical layout with a one-line search field above a list that fills the rest of the
 * height. Each edit of the field calls show, which rebuilds both shown and the adapter from items.
 * Because shown and the adapter are filled together, a row's position in the list is also its
 * index in shown, and taps rely on that. In multiple choice, the list's checks are set again from
 * each item's selected flag after every rebuild. A check therefore follows its item through any
 * query.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixtavex.ypos.terminal.common.misc.TitledOption;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func2;

/**
 * A search field over a list of options. The filter decides which options match the query (an
 * empty query shows them all). In single choice a tap gives the option's value to onSelect; in
 * multiple choice a tap toggles the option's selected flag, and the dialog's buttons finish.
 */
public class SearchableListView<V, T extends TitledOption<V>> extends LinearLayout {

    private final List<T> items;
    /**
     * The items that match the current query, in the order of items. Position n here is row n of
     * the adapter.
     */
    private final List<T> shown = new ArrayList<>();
    private final Func2<CharSequence, T, Boolean> filter;
    private final boolean multipleChoice;
    private final ListView listView;
    private final ArrayAdapter<CharSequence> adapter;

    public SearchableListView(Context context, List<T> items, int selectedIndex,
                              Func2<CharSequence, T, Boolean> filter, boolean multipleChoice,
                              Action1<V> onSelect) {
        super(context);
        setOrientation(VERTICAL);
        this.items = items;
        this.filter = filter;
        this.multipleChoice = multipleChoice;

        EditText search = new EditText(context);
        search.setSingleLine(true);
        addView(search, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, multipleChoice
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setChoiceMode(multipleChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The item is looked up in shown, not items, because the position counts only the rows
            // visible under the current query.
            T item = shown.get(position);
            if (this.multipleChoice) {
                // The flag is kept on the item, so it survives a new query. The list's own check
                // toggles with the same tap, because the choice mode is multiple.
                item.selected = !item.selected;
            } else {
                // Nothing is closed here. onSelect receives the value and decides what follows.
                onSelect.call(item.value);
            }
        });
        // Height 0 with weight 1 makes the list take all the height left under the search field.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                show(s.toString());
            }
        });
        // Fills the list before anything is typed. An empty query shows every item, so
        // selectedIndex is checked against the full count.
        show("");
        if (selectedIndex >= 0 && selectedIndex < shown.size()) {
            listView.setSelection(selectedIndex);
        }
    }

    private void show(String query) {
        shown.clear();
        adapter.clear();
        for (T item : items) {
            // An empty query skips the filter entirely. A null returned by the filter counts as no
            // match, because only Boolean.TRUE passes.
            if (query.isEmpty() || Boolean.TRUE.equals(filter.call(query, item))) {
                shown.add(item);
                adapter.add(item.getText());
            }
        }
        adapter.notifyDataSetChanged();
        // The list keeps its checks by position, and positions change with each query. Each row's
        // check is therefore set again from its item's flag.
        if (multipleChoice) {
            for (int i = 0; i < shown.size(); i++) {
                listView.setItemChecked(i, shown.get(i).selected);
            }
        }
    }
}

/*
 * Feeds a fast-scroll country list: addCountries appends labels in the given order, groups them by
 * upper-cased first letter and records where each letter's group starts, so the SectionIndexer
 * methods can map between letters and positions. Sections follow the order in which letters first
 * appear, so input sorted by label gives alphabetical sections.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.CollatedLabel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class CountryListAdapter extends ArrayAdapter<CollatedLabel> implements SectionIndexer {

    /**
     * LinkedHashMap keeps insertion order, so copying its keys and values gives parallel arrays
     * whose indices match.
     */
    private final HashMap<String, Integer> sectionIndexMap = new LinkedHashMap<>();
    private final HashMap<String, Integer> countryIndexMap = new LinkedHashMap<>();
    private String[] sections;
    private Integer[] sectionPositions;

    public CountryListAdapter(Context context) {
        super(context, R.layout.country_li, android.R.id.text1);
    }

    public void addCountries(List<CollatedLabel> countries) {
        int pos = 0;
        for (CollatedLabel country : countries) {
            final String section = country.label.substring(0, 1).toUpperCase(Locale.getDefault());
            // Only a letter's first position is kept: for Angola, Austria, Belgium the map becomes
            // A to 0 and B to 2.
            if (!sectionIndexMap.containsKey(section)) {
                sectionIndexMap.put(section, pos);
            }
            countryIndexMap.put(country.label, pos);
            pos++;
            add(country);
        }
        sections = new String[sectionIndexMap.size()];
        sectionPositions = new Integer[sectionIndexMap.size()];
        sectionIndexMap.keySet().toArray(sections);
        sectionIndexMap.values().toArray(sectionPositions);
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        if (sections == null) {
            return 0;
        }
        if (section <= 0) {
            return 0;
        }
        if (section >= sections.length) {
            section = sections.length - 1;
        }
        return sectionIndexMap.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionPositions == null) {
            return 0;
        }
        // Scans from the last section down and returns the first whose start is at or before
        // position; with starts 0 and 2, position 1 gives section 0.
        for (int i = sectionPositions.length - 1; i >= 0; i--) {
            if (position >= sectionPositions[i]) {
                return i;
            }
        }
        return 0;
    }

    public int getPositionForName(String name) {
        Integer pos = countryIndexMap.get(name);
        // Unknown names fall back to the top of the list.
        return pos == null ? 0 : pos;
    }
}

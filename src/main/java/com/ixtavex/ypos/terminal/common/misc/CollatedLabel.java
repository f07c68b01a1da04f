/*
 * Pairs a display label with an integer priority. Such pairs sort by label alone, using a collator
 * for the default locale set to primary strength, which usually ignores case and accent
 * differences. Equality and hashing instead require the exact same label and the same priority.
 */
package com.ixtavex.ypos.terminal.common.misc;

import java.text.Collator;
import java.util.Locale;

public class CollatedLabel implements Comparable {
    public final String label;
    public final int priority;
    private final Collator collator = Collator.getInstance(Locale.getDefault());

    public CollatedLabel(String label, int priority) {
        collator.setStrength(Collator.PRIMARY);
        this.label = label;
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollatedLabel that = (CollatedLabel)o;

        if (priority != that.priority) return false;
        return label != null ? label.equals(that.label) : that.label == null;
    }

    @Override
    public int hashCode() {
        int result = label != null ? label.hashCode() : 0;
        result = 31 * result + priority;
        return result;
    }

    @Override
    public String toString() {
        // A label "Coffee" with priority 2 prints as "Coffee +2".
        return label + " " + "+" + priority;
    }

    public int compareLabel(CollatedLabel collatedLabel) {
        return collator.compare(label, collatedLabel.label);
    }

    @Override
    public int compareTo(Object o) {
        return compareLabel((CollatedLabel)o);
    }
}

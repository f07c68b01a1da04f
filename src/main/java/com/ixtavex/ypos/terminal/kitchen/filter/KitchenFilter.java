/*
 * Holds the kitchen screen's filter: which menu categories are selected, the printerPositions
 * value and an optional lastUpdated time. setCategories merges selections into a new category list
 * and persists it, and load reads the stored object back under the same settings key.
 */
package com.ixtavex.ypos.terminal.kitchen.filter;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.models.KitchenMenuCategory;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class KitchenFilter {
    public List<KitchenMenuCategory> categories = new ArrayList<>();
    public int printerPositions = KitchenPrinterPosition.allPrinters();
    public DateTime lastUpdated;

    public boolean isFiltered() {
        // Counts as filtered if lastUpdated is set, printerPositions differs from allPrinters(),
        // or any category is unselected. An empty category list adds nothing to this check.
        return lastUpdated != null
                || KitchenPrinterPosition.allPrinters() != printerPositions
                || categories.stream().anyMatch(catetory -> !catetory.isSelected);
    }

    public void setCategories(List<KitchenMenuCategory> newCategories) {
        // Proceeds only when the two lists differ as collections; order and duplicates are
        // ignored, because containsAll is checked both ways.
        if(!this.categories.containsAll(newCategories) || ! newCategories.containsAll(this.categories)) {
            for (KitchenMenuCategory newCategory : newCategories) {
                for (KitchenMenuCategory oldCategory : this.categories) {
                    // Selection carries over by matching menuCategoryId; a new category with no
                    // match keeps its own isSelected.
                    if (oldCategory.menuCategoryId.equals(newCategory.menuCategoryId)) {
                        newCategory.isSelected = oldCategory.isSelected;
                        break;
                    }
                }
            }

            // Sorts the caller's list in place and keeps that same list instance, not a copy.
            Collections.sort(newCategories, KitchenMenuCategory.COMPARATOR);
            this.categories = newCategories;

            save();
        }
    }

    public void save() {
        // Uses the same key that load reads from.
        AppSettings.setObjectSetting("KITCHEN_FILTER_2", this);
    }

    public static KitchenFilter load() {
        KitchenFilter filter = AppSettings.getObjectSetting("KITCHEN_FILTER_2", KitchenFilter.class);

        // A null result is returned as is, so callers must handle a missing stored filter.
        if(filter != null && filter.lastUpdated != null) {
            // Moves the timestamp into the device's current default zone; the instant itself is
            // unchanged.
            filter.lastUpdated = filter.lastUpdated.withZone(DateTimeZone.getDefault());
        }

        return filter;
    }
}

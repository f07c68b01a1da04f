/*
 * Generic lookup that finds a list item by comparing the converter's string form of each item with
 * a key.
 */
package ru.pelveno.cardreaderlib.readers.lookup;

import com.google.common.base.Converter;

import java.util.List;

public class ConvertingFinder<D, T extends List<D>, C extends Converter<D, String>>
{

    protected final C converter;

    protected final T items;

    public ConvertingFinder(T items, C converter)
    {
        this.items = items;
        this.converter = converter;
    }

    /**
     * Linear scan that returns the first match in list order, or null when nothing matches or the
     * list is empty. A null key throws NullPointerException at key.equals once the list has at
     * least one item.
     */
    public D findByKey(String key)
    {
        for (D device : items)
        {
            if (key.equals(converter.convert(device)))
            {
                return device;
            }
        }

        return null;
    }
}

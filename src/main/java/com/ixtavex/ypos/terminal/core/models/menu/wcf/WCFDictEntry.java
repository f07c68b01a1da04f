/*
 * Holds one key and value pair. dictToMap turns a list of them into a HashMap in which a later
 * duplicate key overwrites an earlier one; the list must not be null.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WCFDictEntry<T, T1> {

    public T key;
    public T1 value;

    public static <K, V> Map<K, V> dictToMap(List<WCFDictEntry<K, V>> list) {
        Map<K, V> map = new HashMap<>();
        for (WCFDictEntry<K, V> entry : list) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}

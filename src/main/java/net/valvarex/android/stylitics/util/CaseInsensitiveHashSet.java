package net.valvarex.android.stylitics.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * A set of tags that ignores letter case: "Rain" and "rain" are one entry. Each entry keeps the
 * spelling it was first added with, so it can still be shown as typed.
 */
public class CaseInsensitiveHashSet extends AbstractSet<String> {

    private final HashMap<String, String> map = new HashMap<String, String>();

    public CaseInsensitiveHashSet() {
    }

    public CaseInsensitiveHashSet(Collection<String> values) {
        addAll(values);
    }

    private static String key(Object value) {
        return value == null ? null : value.toString().toLowerCase(Locale.US);
    }

    @Override
    public boolean add(String value) {
        String key = key(value);
        if (map.containsKey(key)) {
            return false;
        }
        map.put(key, value);
        return true;
    }

    @Override
    public boolean contains(Object value) {
        return map.containsKey(key(value));
    }

    @Override
    public boolean remove(Object value) {
        String key = key(value);
        boolean had = map.containsKey(key);
        map.remove(key);
        return had;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Iterator<String> iterator() {
        return map.values().iterator();
    }

    /** Equal sets differ only in case, so the hash is taken over the case-folded entries. */
    @Override
    public int hashCode() {
        return map.keySet().hashCode();
    }
}

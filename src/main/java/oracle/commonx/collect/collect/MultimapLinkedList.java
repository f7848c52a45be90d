/*
 * Implements Multimap by keeping each key's values in a synchronized LinkedList inside a
 * synchronized LinkedHashMap. Keys therefore come back in first-insertion order, and a key can
 * hold the same value more than once. A separate counter tracks the total number of values; put,
 * remove, both putAll methods and clear update it together with the map, and size and isEmpty read
 * only the counter. values, values(key) and entries build new lists from the map, while keySet and
 * createAsMap return views or the map itself.
 */
package oracle.commonx.collect.collect;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.commons.context.Constants;

public class MultimapLinkedList<KEY, VALUE> implements Multimap<KEY, VALUE>, Serializable {

    private static final long serialVersionUID = 8394673514428676660L;

    /**
     * Key to its value list; the map and every list it creates are wrapped in
     * Collections.synchronized* so single calls on them are thread-safe.
     */
    private final Map<KEY, Collection<VALUE>> data;
    /**
     * Total number of values across all keys, not the number of keys; e.g. put("a",1), put("a",2),
     * put("b",3) gives 3 with two keys.
     */
    private int nEntries = 0;

    public MultimapLinkedList() {
        data = Collections.synchronizedMap(new LinkedHashMap<KEY, Collection<VALUE>>());
    }

    /* Static constructor */
    public static <K, V> MultimapLinkedList<K, V> create() {
        return new MultimapLinkedList<K, V>();
    }

    /* Query Operations */

    @Override
    public int size() {
        return nEntries;
    }

    @Override
    public boolean isEmpty() {
        // A key whose last value was removed stays in the map, so emptiness follows the value count.
        return (nEntries == 0);
    }

    @Override
    public boolean containsKey(final KEY key) {
        return data.containsKey(key);
    }

    @Override
    public boolean containsValue(final VALUE value) {
        for (final Map.Entry<KEY, Collection<VALUE>> e : data.entrySet()) {
            if (e.getValue().contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsEntry(final KEY key, final VALUE value) {
        if (containsKey(key)) {
            return data.get(key).contains(value);
        }
        return false;
    }

    /* Modification operations that affect the multimap */

    @Override
    public boolean put(final KEY key, final VALUE value) {
        // A new key gets a fresh list seeded with the value; an existing key appends, so
        // duplicates are kept and the result is always true.
        if (containsKey(key)) {
            data.get(key).add(value);
        } else {
            data.put(key, Collections.synchronizedList(new LinkedList<VALUE>(Collections.singletonList(value))));
        }
        nEntries++;
        return true;
    }

    @Override
    public boolean remove(final KEY key, final VALUE value) {
        // List.remove(Object) drops only the first equal value, so one call lowers the count by
        // exactly one; the key stays even when its list becomes empty.
        if (containsEntry(key, value)) {
            data.get(key).remove(value);
            nEntries--;
            return true;
        }
        return false;
    }

    /* Bulk modification operations that affect the multimap */

    @Override
    public boolean putAll(final KEY key, final Collection<? extends VALUE> values) {
        // The count grows by values.size(); an empty collection still registers the key with an
        // empty list.
        nEntries += values.size();
        if (!containsKey(key)) {
            data.put(key, Collections.synchronizedList(new LinkedList<VALUE>()));
        }
        data.get(key).addAll(values);
        return true;
    }

    @Override
    public boolean putAll(final Multimap<KEY, VALUE> multimap) {
        // Adds the other multimap's reported size to the count, then copies each key's values,
        // appending to existing lists or creating new ones.
        nEntries += multimap.size();
        for (final KEY k : multimap.keySet()) {
            final Collection<VALUE> collection = multimap.values(k);
            if (containsKey(k)) {
                data.get(k).addAll(collection);
            } else {
                data.put(k, Collections.synchronizedList(new LinkedList<VALUE>(collection)));
            }
        }
        return true;
    }

    @Override
    public void clear() {
        data.clear();
        nEntries = 0;
    }

    /* Views */

    @Override
    public Set<KEY> keySet() {
        // This is the synchronized map's own key view, so it reflects later changes to the map
        // rather than being a snapshot.
        return data.keySet();
    }

    @Override
    public List<VALUE> values(final KEY key) {
        // Returns a new list holding a copy of the key's values; an unknown key yields an empty
        // list rather than null, and edits to the result do not touch the multimap.
        final List<VALUE> values = Collections.synchronizedList(new LinkedList<VALUE>());
        if (!containsKey(key)) {
            return values;
        }
        values.addAll(data.get(key));
        return values;
    }

    @Override
    public List<VALUE> values() {
        // Flattens all lists into one new list in key insertion order; e.g. a→[1,2], b→[3] gives
        // [1, 2, 3].
        final List<VALUE> values = new LinkedList<VALUE>();
        for (final Map.Entry<KEY, Collection<VALUE>> e : data.entrySet()) {
            values.addAll(e.getValue());
        }
        return values;
    }

    @Override
    public List<Map.Entry<KEY, VALUE>> entries() {
        // Builds one MEntry per stored value from copies, so setValue on a returned entry changes
        // only that entry, not the multimap.
        final List<Map.Entry<KEY, VALUE>> entries = Collections.synchronizedList(new LinkedList<Map.Entry<KEY, VALUE>>());
        for (final KEY k : keySet()) {
            for (final VALUE v : values(k)) {
                entries.add(new MEntry(k, v));
            }
        }
        return entries;
    }

    @Override
    public Map<KEY, Collection<VALUE>> createAsMap() {
        // Returns the backing map itself, so changes made through it bypass the value counter.
        return data;
    }

    /**
     * Key/value pair whose value can be replaced with setValue, which returns the previous value.
     */
    private final class MEntry implements Map.Entry<KEY, VALUE> {

        private final KEY        key;
        private VALUE            value;

        MEntry(final KEY key, final VALUE value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public KEY getKey() {
            return key;
        }

        @Override
        public VALUE getValue() {
            return value;
        }

        @Override
        public VALUE setValue(final VALUE value) {
            final VALUE old = this.value;
            this.value = value;
            return old;
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final KEY k : keySet()) {
            // Writes one line per key as key, a colon and the list's toString; e.g. a→[1,2]
            // becomes "a:[1, 2]" followed by Constants.NEW_LINE.
            sb.append(k).append(":").append(values(k)).append(Constants.NEW_LINE);
        }
        return sb.toString();
    }
}

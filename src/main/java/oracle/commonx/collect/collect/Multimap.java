/*
 * Declares a multimap, where each key maps to a collection of values. It offers queries by key, by
 * value or by pair, single and bulk insertion, removal, and views of the keys, the values and the
 * key-value pairs.
 */
package oracle.commonx.collect.collect;

import java.util.Collection;
import java.util.Map;

public interface Multimap<KEY, VALUE> {

    /* Query Operations */

    public int size();

    public boolean isEmpty();

    public boolean containsKey(final KEY key);

    public boolean containsValue(final VALUE value);

    public boolean containsEntry(final KEY key, final VALUE value);

    /* Modification operations that affect the multimap */

    public boolean put(final KEY key, final VALUE value);

    public boolean remove(final KEY key, final VALUE value);

    /* Bulk modification operations that affect the multimap */

    public boolean putAll(final KEY key, final Collection<? extends VALUE> values);

    public boolean putAll(final Multimap<KEY, VALUE> multimap);

    public void clear();

    /* Views */

    Collection<KEY> keySet();

    Collection<VALUE> values(final KEY key);

    Collection<VALUE> values();

    Collection<Map.Entry<KEY, VALUE>> entries();

    /**
     * Returns the whole multimap as a single Map from each key to its collection of values.
     */
    Map<KEY, Collection<VALUE>> createAsMap();

}

/*
 * Immutable, serializable key-value pair; percentage() pads the value to three characters,
 * left-aligned, and appends "% ", e.g. 42 gives "42 % ".
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.Serializable;

public class Record<K,V> implements Serializable {

    private static final long serialVersionUID = -2709906629209640275L;

    private final K key;
    private final V value;

    private Record(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K,V> Record<K,V> newInstance(K key, V value) {
        return new Record<>(key, value);
    }

    public V value() {
        return value;
    }

    public String percentage() {
        return String.format("%-3s%% ", value);
    }

    public K key() { return key; }
}

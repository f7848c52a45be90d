/*
 * Insertion-ordered map capped at ten entries: after a put that makes it larger than histSize,
 * LinkedHashMap removes its eldest entry.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private final static int histSize = 10;

    private static final long serialVersionUID = -5760997265316020236L;

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return size() > LimitedLinkedHashMap.histSize;
    }

    public static int getHistSize() {
        return LimitedLinkedHashMap.histSize;
    }
}

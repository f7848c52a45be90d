package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple in-memory key-value store
 * <p>
 * It keeps a second map to associate the data type of each value with its key.
 */
public class CoconutDB implements Serializable {

    private static final long serialVersionUID = -8971227424769663363L;

    private final Map<String, Object> storage = new ConcurrentHashMap<>();

    /**
     * Stores the runtime class of each value; its key set is the source of truth for containsKey,
     * size and getKeys.
     */
    private final Map<String, Class> dataDictionary = new ConcurrentHashMap<>();

    /**
     * Remove the value mapped with the key
     * <p>
     * If there is no value, will do nothing.
     *
     * @param key Lookup key
     */
    public synchronized void remove(final String key) {
        Objects.requireNonNull(key);

        // A missing key returns early so both maps are changed only together.
        if (!containsKey(key)) {
            return;
        }

        dataDictionary.remove(key);
        storage.remove(key);
    }

    /**
     * Inserts or updates an object with the given object
     *
     * @param key    Lookup key
     * @param object An {@link Object} to be inserted in the storage
     */
    public synchronized void insert(final String key, final Object object) {
        Objects.requireNonNull(key);
        // ConcurrentHashMap rejects null values, so nulls are refused up front with a clear
        // NullPointerException.
        Objects.requireNonNull(object);

        storage.put(key, object);
        dataDictionary.put(key, object.getClass());
    }

    /**
     * Determine if there is a value defined with the given matching key
     *
     * @param key Lookup key
     * @return True if the object exists, false otherwise
     */
    public boolean containsKey(final String key) {
        Objects.requireNonNull(key);

        return dataDictionary.containsKey(key);
    }

    /**
     * Clear the entire storage permanently. Operation cannot be undone.
     */
    public synchronized void purge() {
        dataDictionary.clear();
        storage.clear();
    }

    /**
     * @return Size of storage
     */
    public int size() {
        return this.dataDictionary.size();
    }

    /**
     * Restores the object with given matching key, defaults to Optional.empty() if the key
     * is absent.
     *
     * @param key Lookup key
     * @param <T> Data type of restored object
     * @return Wrapped object to handle possibly missing values.
     */
    public <T> Optional<T> get(final String key) {
        Objects.requireNonNull(key);

        if (!containsKey(key)) {
            return Optional.empty();
        }

        // The cast uses the class stored at insert time, so it cannot fail, yet a wrong T at the
        // call site only throws a ClassCastException where the value is used.
        Class<T> aClass = dataDictionary.get(key);

        Object object = storage.get(key);

        // A key removed between the containsKey check and this read yields an empty Optional,
        // since get is not synchronized.
        return Optional.ofNullable(aClass.cast(object));
    }

    /**
     * Restores the object with given matching key, defaults to the given data if the key
     * is absent
     *
     * @param key  Lookup key
     * @param data Object to be returned by default in case there is no object linked to the key
     * @param <T>  Data type of restored object
     * @return Wrapped object to handle possibly missing values.
     */
    public <T> Optional<T> getOrDefault(final String key, final T data) {
        Objects.requireNonNull(key);

        if (!containsKey(key)) {
            // A null default gives an empty Optional.
            return Optional.ofNullable(data);
        }

        return get(key);
    }

    /**
     * Get the registered keys in the database
     *
     * @return Registered keys for the database
     */
    public Set<String> getKeys() {
        // This is the live key view, so later inserts and removals show through it.
        return dataDictionary.keySet();
    }

    @Override
    public String toString() {
        return "ContainerDB{" +
                "size=" + this.size() +
                ", dataDictionary=" + dataDictionary +
                '}';
    }

}

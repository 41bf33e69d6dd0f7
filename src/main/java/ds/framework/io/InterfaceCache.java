package ds.framework.io;

/**
 * A store of items by key with a size limit.
 */
public interface InterfaceCache<K, V> {

	boolean has(K id);

	/**
	 * LaizyLoader takes a null result as a missing item.
	 */
	V get(K id);

	/**
	 * The item if it can be had at once (from memory), else null.
	 */
	V getFast(K id);

	/**
	 * @return the item stored
	 */
	V put(K id, V value);

	void remove(K id);

	Long getMaxSize();

	void changeMaxSize(long maxSize);
}

/*
 * A loader that returns its list of ids as an int array.
 */
package ds.framework.data.interfaces;

public interface CursorEntryListLoaderInterface {
	int[] loadIdList();
}

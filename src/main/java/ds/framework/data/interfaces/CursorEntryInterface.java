/*
 * An entry that exposes its id as a mutable integer holder.
 */
package ds.framework.data.interfaces;

import ds.framework.datatypes.WInteger;

public interface CursorEntryInterface {
	WInteger getId();
}

/*
 * An ArrayList of CursorEntry objects, filled by list loaders.
 */
package ds.framework.data;

import java.util.ArrayList;

public class CursorEntryList extends ArrayList<CursorEntry>{
	private static final long serialVersionUID = -749077640946593658L;

}

/*
 * Declares a list bound to a related data set that can be filtered by entry and loaded into a
 * cursor entry list.
 */
package mivevel.ds.mobessence.data.interfaces;

import ds.framework.data.CursorEntryList;

public interface RelatedListDataInterface {
    String getRelatedSetId();

    void setEntryFilterId(int entryFilterId);

    void loadList(CursorEntryList cursorEntryList);
}

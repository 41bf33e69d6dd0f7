/*
 * Declares an entry that loads its JSON data asynchronously through a loader listener and can
 * abort an unfinished load.
 */
package mivevel.ds.mobessence.data.interfaces;

import mivevel.ds.mobessence.data.JSONEntryLoader;

import ds.framework.data.interfaces.CursorEntryInterface;

public interface JSONEntryDataInterface extends CursorEntryInterface {
    void loadJSONEntry(JSONEntryLoader.JSONEntryLoaderListener onJSONEntryLoaded);

    void interruptIfLoading();
}

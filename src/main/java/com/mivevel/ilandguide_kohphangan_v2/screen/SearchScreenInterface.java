package com.mivevel.ilandguide_kohphangan_v2.screen;

/**
 * @desc Interface for the Search / Filter view classes
 *
 */
public interface SearchScreenInterface {
    /**
     * Called just before the search view becomes visible.
     */
    void beforeOpen();
    void onClosed();
}

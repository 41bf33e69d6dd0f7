package com.mivevel.ilandguide_kohphangan_v2.screen;

import java.util.ArrayList;

/**
 * Lets a search screen pass a chosen category back to the container and read its category list.
 */
public interface SearchContainerScreenInterface {
    /**
     * Vrij generische manier om feedback te geven aan een container.
     */
    public void selectCategoryAndClose(String category);

    public ArrayList<String> getCategories();
}

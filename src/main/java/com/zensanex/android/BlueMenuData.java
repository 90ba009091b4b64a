package com.zensanex.android;

/**
 * BlueMenuData provides the data needed by any blue menu.
 */
interface BlueMenuData {

    /**
     * Provides the titles, entries and selection state that a blue menu draws from.
     */
    String  menuTitle(int menuItemId);
    String[] menuEntries();
    int[]  menuItems();
    void advanceMenu();
    boolean shouldShowMenu();
    int[] getMenuCount();
    int selectableContent();
    int[] getMenuSelection();
    void setMenuSelection(int menuItemId);
}

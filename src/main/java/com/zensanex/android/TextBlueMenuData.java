/*
 * Adapts one content id to the BlueMenuData interface by forwarding every call to the static Univ
 * menu methods with that id, so the menu state itself is held in Univ.
 */
package com.zensanex.android;

class TextBlueMenuData implements BlueMenuData {
    /**
     * The content id passed to every Univ call and reported by selectableContent.
     */
    final int which;

    @Override
    public int selectableContent() {
        return this.which;
    }

    TextBlueMenuData(int which) {
        this.which = which;
    }

    @Override
    public String[] menuEntries() {
        return Univ.menuEntries(this.which);
    }

    @Override
    public boolean shouldShowMenu() {
        return Univ.shouldShowMenu(this.which);
    }

    @Override
    public void advanceMenu() {
        Univ.advanceMenu(this.which);
    }

    @Override
    public String menuTitle(int row) {
        return Univ.menuTitle(this.which, row);
    }

    @Override
    public int[] getMenuCount() {
        return Univ.getMenuCount(which);
    }

    @Override
    public int[] getMenuSelection() {
        return Univ.getMenuSelection(which);
    }

    @Override
    public int[] menuItems() {
        return Univ.menuItems(which);
    }

    /**
     * The OR hybrid, Lauds boost and reading cycle contents also push the new value to
     * SoupManager; the last two treat any nonzero selection as true.
     */
    @Override
    public void setMenuSelection(int num) {
        // Univ is updated first for every content. Only the three contents below also reach
        // SoupManager; any other id stops here.
        Univ.setMenuSelection(which, num);

        switch (this.which) {
            case Univ.CONTENT_OR_HYBRID:
                SoupManager.manager().setIndexOfHybridInOR(num);
                break;
            case Univ.CONTENT_LAUDS_BOOST:
                SoupManager.manager().setBoostedLauds(num !=0 );
                break;
            case Univ.CONTENT_READINGCYCLE:
                SoupManager.manager().setTwoYearCycle(num !=0 );
                break;
        }
    }
}

package com.zensanex.android;

class TextBlueMenuData implements BlueMenuData {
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
     * Cases 34, 13 and 8 also push the new value to SoupManager; 13 and 8 treat any nonzero
     * selection as true.
     */
    @Override
    public void setMenuSelection(int num) {
        Univ.setMenuSelection(which, num);

        switch (this.which) {
            case 34:
                SoupManager.manager().setIndexOfHybridInOR(num);
                break;
            case 13:
                SoupManager.manager().setBoostedLauds(num !=0 );
                break;
            case 8:
                SoupManager.manager().setTwoYearCycle(num !=0 );
                break;
        }
    }
}

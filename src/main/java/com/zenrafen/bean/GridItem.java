package com.zenrafen.bean;

/**
 * One entry of the function grid: icon, title string id and whether it is switched on.
 */
public class GridItem {
    private int iconID;
    private int titleID;
    private boolean selected;

    public GridItem(int iconID, int titleID, boolean selected) {
        this.iconID = iconID;
        this.titleID = titleID;
        this.selected = selected;
    }

    public int getIconID() {
        return iconID;
    }

    public int getTitleID() {
        return titleID;
    }

    /**
     * The text shown in place of the icon when isShowIconText() is true: the title.
     */
    public int getIconText() {
        return titleID;
    }

    /**
     * Items made from an icon show the icon, not text.
     */
    public boolean isShowIconText() {
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

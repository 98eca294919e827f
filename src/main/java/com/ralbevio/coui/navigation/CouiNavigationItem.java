/*
 * Holds one navigation entry's title with the icons shown when it is unselected and selected, and
 * compares and hashes items by all three fields.
 */
package com.ralbevio.coui.navigation;

import androidx.compose.ui.graphics.vector.ImageVector;

/**
 * 导航项配置
 */
public final class CouiNavigationItem {
    public String title;
    public ImageVector icon;
    public ImageVector selectedIcon;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public CouiNavigationItem(String title, ImageVector icon, ImageVector selectedIcon) {
        this.title = title;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CouiNavigationItem)) return false;
        CouiNavigationItem that = (CouiNavigationItem) other;
        // Calls equals on this instance's own fields, so a null field here throws
        // NullPointerException.
        return title.equals(that.title) &&
                icon.equals(that.icon) &&
                selectedIcon.equals(that.selectedIcon);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal items get equal hashes.
        int result = title.hashCode();
        result = 31 * result + icon.hashCode();
        result = 31 * result + selectedIcon.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints any null field as "null".
        return "CouiNavigationItem(" +
                "title=" + title +
                ", icon=" + icon +
                ", selectedIcon=" + selectedIcon +
                ")";
    }
}

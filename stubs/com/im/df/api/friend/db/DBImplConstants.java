/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.db;

/** Constants of view types. */
public final class DBImplConstants {

    public static final String VIEW_TYPE_FORM = "form";
    public static final String VIEW_TYPE_GRID = "grid";

    private DBImplConstants() {
    }

    public static boolean isGridView(String viewType) {
        return VIEW_TYPE_GRID.equals(viewType);
    }
}

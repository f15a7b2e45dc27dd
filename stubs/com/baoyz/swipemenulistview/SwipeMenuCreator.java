// Stand-in for baoyz SwipeMenuListView's SwipeMenuCreator (no registry serves that library here).
// Fills the menu of one row of a SwipeMenuListView; it is asked once for each row view the list makes.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}

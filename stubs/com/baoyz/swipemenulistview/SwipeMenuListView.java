// Stand-in for baoyz SwipeMenuListView (no registry serves that library here).
// A ListView whose rows each carry a menu, built by the SwipeMenuCreator, behind their right edge. A horizontal
// swipe to the left on a row opens its menu (the row slides left and the menu comes in); a swipe to the right, or
// a touch anywhere else in the list, closes it. Tapping a menu item reports the row position and the item index to
// the OnMenuItemClickListener; unless the listener returns true, the menu closes.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SwipeMenuListView extends ListView {

    private static final long ANIMATION_DURATION = 250L;

    private final int touchSlop;

    private SwipeMenuCreator menuCreator;
    private Interpolator closeInterpolator;
    private OnMenuStateChangeListener onMenuStateChangeListener;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;

    /** The row whose menu is open, or null. */
    private MenuRow openRow;

    // the gesture in progress
    private float downX;
    private float downY;
    private float startOffset;
    private MenuRow touchedRow;
    private boolean swiping;
    private boolean scrolling;
    /** The gesture only closed an open menu; the rest of it is ignored. */
    private boolean swallowing;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setCloseInterpolator(Interpolator closeInterpolator) {
        this.closeInterpolator = closeInterpolator;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        this.onMenuStateChangeListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.onSwipeListener = listener;
    }

    /**
     * The adapter's rows are shown inside rows that carry the menu; the list's getAdapter() returns that wrapper.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                scrolling = false;
                swallowing = false;
                touchedRow = rowAt(downX, downY);
                if (openRow != null && !(touchedRow == openRow && downX >= openRow.getRight() - openRow.menuWidth())) {
                    // a touch outside the open menu closes it and does nothing else
                    settle(openRow, false);
                    swallowing = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // a row's child took the touch down: take the gesture over once it turns into a swipe
                if (startsSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swallowing) {
            return true;
        }
        int action = ev.getActionMasked();
        if (!swiping && !(action == MotionEvent.ACTION_MOVE && startsSwipe(ev))) {
            return super.onTouchEvent(ev);
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                touchedRow.setOffset(startOffset + ev.getX() - downX);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeEnd(touchedRow.position);
                }
                settle(touchedRow, touchedRow.offset < -touchedRow.menuWidth() / 2f);
                break;
        }
        return true;
    }

    /**
     * Whether the gesture is (now) a horizontal swipe on a row that has a menu. When it just became one, the list
     * stops its own handling of the gesture and the swipe listener hears of it.
     */
    private boolean startsSwipe(MotionEvent ev) {
        if (swiping) {
            return true;
        }
        if (swallowing || scrolling || touchedRow == null || !touchedRow.hasMenu()) {
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dy > touchSlop && dy >= dx) {
            scrolling = true;
            return false;
        }
        if (dx <= touchSlop || dx <= dy) {
            return false;
        }
        swiping = true;
        startOffset = touchedRow.offset;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeStart(touchedRow.position);
        }
        return true;
    }

    private MenuRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    /**
     * Slides the row's menu fully open or closed, and tells the state listener when the menu's state changes.
     */
    private void settle(MenuRow row, boolean open) {
        boolean wasOpen = row == openRow;
        if (open) {
            row.animateTo(-row.menuWidth(), null);
            if (openRow != null && openRow != row) {
                settle(openRow, false);
            }
            openRow = row;
            if (!wasOpen && onMenuStateChangeListener != null) {
                onMenuStateChangeListener.onMenuOpen(row.position);
            }
        } else {
            row.animateTo(0, closeInterpolator);
            if (wasOpen) {
                openRow = null;
                if (onMenuStateChangeListener != null) {
                    onMenuStateChangeListener.onMenuClose(row.position);
                }
            }
        }
    }

    private void onMenuItemClick(MenuRow row, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            settle(row, false);
        }
    }

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    /**
     * One row of the list: the adapter's view, and the menu laid out at the right edge and moved out of the row
     * while it is closed. Both slide left together by the row's offset (0 closed, minus the menu width open).
     */
    private class MenuRow extends FrameLayout {

        int position;
        View content;
        SwipeMenu menu;
        float offset;
        private final LinearLayout menuView;
        private ValueAnimator animator;

        MenuRow(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            menuView = new LinearLayout(context);
            addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            addView(view);
            setOffset(offset);
        }

        /** Asks the creator for this row's menu, once. */
        void buildMenu(SwipeMenuCreator creator) {
            if (menu != null || creator == null) {
                return;
            }
            menu = new SwipeMenu();
            creator.create(menu);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView itemView = new ImageView(getContext());
                itemView.setBackground(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(MenuRow.this, index);
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        boolean hasMenu() {
            return menuView.getChildCount() > 0;
        }

        int menuWidth() {
            return menuView.getWidth();
        }

        void setOffset(float x) {
            offset = Math.max(-menuWidth(), Math.min(0f, x));
            if (content != null) {
                content.setTranslationX(offset);
            }
            menuView.setTranslationX(menuWidth() + offset);
        }

        void animateTo(float target, Interpolator interpolator) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(offset, target);
            animator.setDuration(ANIMATION_DURATION);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        }

        /** Closes the menu at once, for a row view that is reused. */
        void close() {
            if (animator != null) {
                animator.cancel();
            }
            setOffset(0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // the menu's width is known now: keep it out of the row while closed
            setOffset(offset);
        }
    }

    /**
     * Hands the list the caller's rows inside MenuRows; everything else goes to the caller's adapter, so that its
     * notifyDataSetChanged() reaches the list.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            View content;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.close();
                if (row == openRow) {
                    openRow = null;
                }
                content = adapter.getView(position, row.content, parent);
            } else {
                row = new MenuRow(getContext());
                content = adapter.getView(position, null, parent);
            }
            row.position = position;
            row.setContent(content);
            row.buildMenu(menuCreator);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}

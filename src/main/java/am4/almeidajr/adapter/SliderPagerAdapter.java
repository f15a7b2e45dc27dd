/*
 * Feeds a ViewPager from a fixed array of layout resource ids, one page per id. Each page is
 * inflated into the container when the pager asks for it and removed when the pager discards it.
 * The inflated view is itself the key object, and isViewFromObject matches it by identity.
 */
package am4.almeidajr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class SliderPagerAdapter extends PagerAdapter {

    private int[] layouts;
    private Context context;
    private LayoutInflater inflater;

    public SliderPagerAdapter(int[] layouts, Context context) {
        this.layouts = layouts;
        this.context = context;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The inflater is fetched again on each call; the field only holds the latest one.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(layouts[position], container, false);
        // PagerAdapter leaves adding the page to the container to the adapter.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The key object is the page view itself, so it can be removed directly.
        container.removeView(view);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

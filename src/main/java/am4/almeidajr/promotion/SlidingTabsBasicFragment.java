package am4.almeidajr.promotion;

import am4.almeidajr.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * One tab per segment: each inner list holds the promotion cards of one segment, and the tab is
 * titled with the segment name of its first card. Each tab shows its cards in a horizontal list.
 */
public class SlidingTabsBasicFragment extends Fragment {

    private ArrayList<ArrayList<PromoDataHolder>> listAllPromo;

    /**
     * Used when the system re-creates the fragment; the lists are not kept, so it shows no tabs.
     */
    public SlidingTabsBasicFragment() {
        this.listAllPromo = new ArrayList<>();
    }

    public SlidingTabsBasicFragment(ArrayList<ArrayList<PromoDataHolder>> listAllPromo) {
        this.listAllPromo = listAllPromo != null ? listAllPromo : new ArrayList<ArrayList<PromoDataHolder>>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promo_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager viewPager = view.findViewById(R.id.promo_view_pager);
        viewPager.setAdapter(new PromoPagerAdapter());
    }

    /**
     * The card adapters go with this view (a new view makes new ones), so their timers stop here.
     */
    @Override
    public void onDestroyView() {
        ViewPager viewPager = getView().findViewById(R.id.promo_view_pager);
        for (MainPromoRecyclerViewAdapter adapter : ((PromoPagerAdapter) viewPager.getAdapter()).adapters) {
            if (adapter != null) adapter.stopUpdateTimer();
        }
        super.onDestroyView();
    }

    /**
     * Builds each tab's card list; the card adapters are made once per tab, since each one runs
     * its own countdown timer.
     */
    private class PromoPagerAdapter extends PagerAdapter {

        private MainPromoRecyclerViewAdapter[] adapters = new MainPromoRecyclerViewAdapter[listAllPromo.size()];

        @Override
        public int getCount() {
            return listAllPromo.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty lists are never handed over, so the first card always exists.
            return listAllPromo.get(position).get(0).getNmSegmento();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.item_promo_tab, container, false);

            RecyclerView recyclerView = view.findViewById(R.id.rv_promo_tab);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            if (adapters[position] == null) {
                adapters[position] = new MainPromoRecyclerViewAdapter(getContext(), listAllPromo.get(position));
            }
            recyclerView.setAdapter(adapters[position]);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

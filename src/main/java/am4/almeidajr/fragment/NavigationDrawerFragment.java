package am4.almeidajr.fragment;

import am4.almeidajr.MainActivity;
import am4.almeidajr.R;
import am4.almeidajr.adapter.NavigationAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.NavigationContent;
import am4.almeidajr.util.CompomentUtil;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer of HomeActivity: one row per entry of R.array.nav_drawer_items. A tap
 * closes the drawer and reports the row's position to the activity. The first screen (position 0)
 * is reported from setUp, after HomeActivity has read its extras.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();

    /** Icons of the rows, in the order of R.array.nav_drawer_items. */
    private static final int[] ICONS = {R.drawable.ic_nav_home, R.drawable.ic_nav_stores,
            R.drawable.ic_nav_gastronomy, R.drawable.ic_nav_cine, R.drawable.ic_nav_services,
            R.drawable.ic_nav_parking, R.drawable.ic_nav_place, R.drawable.ic_nav_news,
            R.drawable.ic_nav_about, R.drawable.ic_nav_place};

    /** Implemented by the activity that holds the drawer. */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar's home button opens and closes the drawer.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        String[] items = getResources().getStringArray(R.array.nav_drawer_items);
        List<NavigationContent> menu = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            menu.add(new NavigationContent(ICONS[i], items[i]));
        }
        mDrawerListView.setAdapter(new NavigationAdapter(getActivity(), menu, R.layout.item_list_navigation));
        mDrawerListView.setOnItemClickListener(this);
        return mDrawerListView;
    }

    /**
     * Binds the drawer to its layout and shows the first screen.
     *
     * @param fragmentId   the id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout holding it
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The activity's menu depends on isDrawerOpen, so it is rebuilt when the drawer moves.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });

        selectItem(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        Log.d(TAG, "selected " + position);
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Signs the stored user out (local data and token), as the HTTP 403 paths do, and returns to
     * the start screen.
     */
    public void doSignOut() {
        CompomentUtil.signOutUser(getActivity(), new DataManager(getActivity()).getUser());

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        getActivity().finish();
    }
}

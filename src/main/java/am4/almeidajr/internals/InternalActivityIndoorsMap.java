package am4.almeidajr.internals;

import am4.almeidajr.R;
import am4.almeidajr.fragment.IndoorMapsFragment;
import am4.almeidajr.util.Constants;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

/**
 * The shopping's floor maps, shown by IndoorMapsFragment: the first floor's map loads at once and
 * the filter field picks another floor.
 */
public class InternalActivityIndoorsMap extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_indoors_map);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        // The fragment reads the shopping from this activity's "extras"; the detail screens open
        // this one without extras, so the current shopping is used.
        if (getIntent().getSerializableExtra("extras") == null) {
            getIntent().putExtra("extras", Constants.SHOPPING);
        }

        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.indoors_map_container, new IndoorMapsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

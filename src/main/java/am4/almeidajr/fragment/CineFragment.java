/*
 * Shows the mall's current movies in a grid and opens a movie's detail screen on tap. onCreateView
 * sends a GET request for the cinema of the Shopping found in the activity's "extras" extra. It
 * also shows a progress dialog and binds the grid, the no-data label and the separator.
 * processFinish(JSONObject) handles error replies, reads each entry of "movies" into a Movie field
 * by field and passes the list to populateGrid, which sets the adapter and closes the dialog.
 * onDestroyView also removes the framework fragment held in R.id.banner_screen of the host
 * activity.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.R;
import am4.almeidajr.adapter.CineAdapter;
import am4.almeidajr.internals.InternalActivityCine;
import am4.almeidajr.model.Movie;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CineFragment extends Fragment implements AdapterView.OnItemClickListener, OnTaskCompleted {

    private GridView gridView;
    private Progress progress;
    private TextView txNoData;

    private static final String TAG = CineFragment.class.getSimpleName();
    private ImageView separator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cine, container, false);
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Cinema", "Cinema");

        Shopping shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");

        ImageView headerImage = rootView.findViewById(R.id.img_header_cine);
        headerImage.setImageResource(R.drawable.cinema_header);

        VolleyConnection vol = new VolleyConnection(getActivity());
        vol.delegate = this;
        // The shopping id fills the path, and the user token is sent when set, else the guest
        // token.
        vol.connWs(String.format("https://api.mall.example/api/shopping/%s/cinema", shopping.getId()), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);

        this.gridView = rootView.findViewById(R.id.grid_cine);

        this.gridView.setFocusable(false);

        this.gridView.setOnItemClickListener(this);
        txNoData = rootView.findViewById(R.id.no_data_cine);

        separator = rootView.findViewById(R.id.separator_view);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        try {
            // The banner fragment is an android.app.Fragment, so it is looked up by container id
            // in the activity's framework FragmentManager rather than in this androidx fragment's
            // manager.
            FragmentManager fm = getActivity().getFragmentManager();
            android.app.Fragment fragment = fm.findFragmentById(R.id.banner_screen);
            fm.beginTransaction().remove(fragment).commit();
            super.onDestroyView();
        } catch (Exception e) {
            // Any exception while removing the banner still reaches super.onDestroyView, which the
            // Fragment lifecycle requires to be called.
            super.onDestroyView();
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Movie movie = (Movie) gridView.getItemAtPosition(position);
        // Only the movie id is passed, under the "id" extra.
        startActivity(new Intent(getActivity(), InternalActivityCine.class).putExtra("id", movie.getId()));
    }

    @Override
    public void processFinish(JSONObject output, String tag) {
        //se der erro nos dados da internet
        if (output.has("error") || output.has("code")) {
            progress.dismiss();

            // A missing code reads as 0, so a reply with only "error" shows the alert. A 403 signs
            // the user out through HomeActivity when that activity is the host.
            if (output.optInt("code") == HttpURLConnection.HTTP_FORBIDDEN) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).singOutUser();
                    return;
                }
            } else {
                Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000L);
                return;
            }
        }

        try {
            ArrayList<Movie> movies = new ArrayList<>();

            JSONArray jsonArray = output.getJSONArray("movies");

            for (int i = 0; i < jsonArray.length(); i++) {
                // Every field is read with a get call, so a single entry missing any of these keys
                // throws and no movie is shown at all.
                Movie movie = new Movie();
                movie.setId(jsonArray.getJSONObject(i).getInt("movie_id"));
                movie.setName(jsonArray.getJSONObject(i).getString("name"));
                movie.setProxSchedule(jsonArray.getJSONObject(i).getString("schedule"));
                movie.setRoom(jsonArray.getJSONObject(i).getString("room"));
                movie.setType(jsonArray.getJSONObject(i).getString("type"));
                movie.setIs_3d(jsonArray.getJSONObject(i).getString("is_3d"));
                movie.setBanner(jsonArray.getJSONObject(i).getString("banner"));

                movies.add(movie);
            }

            // For example, an empty "movies" array shows the no-data label, and populateGrid then
            // only dismisses the dialog.
            if (movies.size() == 0) {
                txNoData.setVisibility(View.VISIBLE);
            }

            populateGrid(movies);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void populateGrid(ArrayList<Movie> movies) {
        if (!movies.isEmpty()) {
            CineAdapter cineAdapter = new CineAdapter(getActivity(), movies);

            gridView.setAdapter(cineAdapter);

            CompomentUtil.setListViewHeightBasedOnChildren(gridView);
        }

        progress.dismiss();
    }

    @Override
    public void processFinish(JSONArray output, String tag) {

    }
}

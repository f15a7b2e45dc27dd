/*
 * Shows the current mall's cinema banners in a list. onCreateView binds the list view and sends a
 * GET request for the banners of the shopping whose id is in Constants.SHOPPING, with this
 * fragment set as the connection's delegate. The JSONObject overload of processFinish handles the
 * reply: it turns each element of the "banners" array into a Banner and hands the list to
 * populateBanners. No progress dialog is shown, and an error reply only shows an alert.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.R;
import am4.almeidajr.adapter.BannersAdapter;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.VolleyConnection;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannersFragment extends Fragment implements OnTaskCompleted {

    private ListView listView;
    private static final String TAG = BannersFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_banner, container, false);
        listView = rootView.findViewById(R.id.list_banners);

        listView.setFocusable(false);

        VolleyConnection vol = new VolleyConnection(getActivity());
        vol.delegate = this;
        // The user token is sent when one is set; otherwise the guest token is sent.
        vol.connWs(String.format("https://api.mall.example/api/shopping/%s/cinema/banners", String.valueOf(Constants.SHOPPING.getId())), Request.Method.GET, null, Constants.TOKEN_USER == null ? Constants.TOKEN_GUEST : Constants.TOKEN_USER, null);

        return rootView;
    }

    private void populateBanners(ArrayList<Banner> arrayList) {
        // An empty list leaves the list view without an adapter.
        if(!arrayList.isEmpty()) {
            BannersAdapter bannersAdapter = new BannersAdapter(getActivity(), arrayList);
            listView.setAdapter(bannersAdapter);

            CompomentUtil.setListViewHeightBasedOnChildren(listView);

        }
    }

    @Override
    public void processFinish(JSONArray output, String tag) {

    }

    @Override
    public void processFinish(JSONObject output, String tag) {
        // A reply with either an "error" or a "code" key counts as a failure, so nothing is parsed
        // and the list stays as it is.
        if (output.has("error") || output.has("code")) {
            Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000L);
            return;
        }

        try {
            ArrayList<Banner> banners = new ArrayList<>();

            JSONArray jsonArray = output.getJSONArray("banners");

            for (int i = 0; i < jsonArray.length(); i++) {
                // getString on an object element yields that element's JSON text, and Gson maps
                // its keys onto the file and link fields by name.
                Banner banner = new Gson().fromJson(jsonArray.getString(i), Banner.class);
                banners.add(banner);
            }

            populateBanners(banners);

        } catch (JSONException e) {
            // A missing or non-array "banners" value ends the parse here, so no banners are shown.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Holds one banner as read from the reply; a field stays null when its key is absent from the
     * element.
     */
    public class Banner {
        private String file;
        private String link;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }
}

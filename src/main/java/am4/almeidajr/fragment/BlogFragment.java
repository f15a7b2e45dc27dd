/*
 * Lists the blog posts of the mall passed in the activity's "extras" intent extra and links out to
 * the external blog. onCreateView wires the list, the external-blog button and a progress dialog,
 * then sends a GET request for that shopping's posts with this fragment as the connection's
 * delegate. processFinish(JSONObject) reads the reply. It handles error replies, stores
 * "link_blog" in the static linkBlog that the button opens, builds PostBlog items with Gson and
 * passes them to pupulateList. Tapping a row opens InternalActivityBlog with the chosen post.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.R;
import am4.almeidajr.adapter.BlogAdapter;
import am4.almeidajr.internals.InternalActivityBlog;
import am4.almeidajr.model.PostBlog;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.TextView;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogFragment extends Fragment implements AdapterView.OnItemClickListener, OnTaskCompleted {

    private ListView listView;
    private Progress progress;
    private TextView txNoData;
    /**
     * Static, so the last link read is shared by every instance of this fragment and is what the
     * button opens until a later reply replaces it.
     */
    private static String linkBlog = "www.google.com";
    private Button blogButton;

    private static final String TAG = BlogFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blog, container, false);
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Blog", "Blog");

        // The activity must be started with a Shopping under "extras", because its id goes into
        // the request path.
        Shopping shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");

        ImageView headerImage = rootView.findViewById(R.id.img_header_blog);
        headerImage.setImageResource(R.drawable.blog_header);

        txNoData = rootView.findViewById(R.id.no_data_blog);
        listView = rootView.findViewById(R.id.list_blog);
        listView.setOnItemClickListener(this);

        listView.setFocusable(false);

        blogButton = rootView.findViewById(R.id.btn_external_blog);
        blogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default has no scheme, which no browser takes; this intent adds "http://".
                Intent intent = CompomentUtil.getBrowserIntent(linkBlog);
                startActivity(intent);
            }
        });

        progress = Progress.show(getActivity(), getString(R.string.load_dialog), true, false, null);

        VolleyConnection vol = new VolleyConnection(getActivity());
        vol.delegate = this;
        // Falls back to the guest token when no user token is set.
        vol.connWs(String.format("https://api.mall.example/api/shopping/%s/blog/posts", shopping.getId()), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the tapped position is the PostBlog shown in that row.
        PostBlog postBlog = (PostBlog) listView.getItemAtPosition(position);
        startActivity(new Intent(getActivity(), InternalActivityBlog.class).putExtra("extras", postBlog));
    }

    private void pupulateList(List<PostBlog> postBlogs) {
        if (!postBlogs.isEmpty()) {
            BlogAdapter blogAdapter = new BlogAdapter(getActivity(), postBlogs);
            listView.setAdapter(blogAdapter);
            CompomentUtil.setListViewHeightBasedOnChildren(listView);
        }
    }

    @Override
    public void processFinish(JSONArray output, String tag) {

    }

    @Override
    public void processFinish(JSONObject output, String tag) {
        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            progress.dismiss();
            return;
        }
        try {


            //se der erro nos dados da internet
            if (output.has("error") || output.has("code")) {
                progress.dismiss();

                // optInt returns 0 when "code" is absent, so a reply with only "error" takes the
                // alert branch. A 403 signs the user out when the host is HomeActivity.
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

            // getString throws if "link_blog" is missing, which ends the parse before any posts
            // are read.
            linkBlog = output.getString("link_blog");

            // A JSON null comes back from getString as the text "null", which the contains check
            // catches, so the button is hidden.
            if(linkBlog == null || linkBlog.contains("null"))
                blogButton.setVisibility(View.GONE);

            JSONArray jsonArray = output.getJSONArray("posts");
            List<PostBlog> postBlog = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                PostBlog blog = new Gson().fromJson(jsonArray.optString(i), PostBlog.class);
                postBlog.add(blog);
            }

            // An empty "posts" array shows the no-data label, and pupulateList then leaves the
            // list without an adapter.
            if (postBlog.size() == 0) {
                txNoData.setVisibility(View.VISIBLE);
            }

            pupulateList(postBlog);

            progress.dismiss();

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}

/*
 * Shows news and event items, held as Offer objects, in rows of a layout the caller chooses. Each
 * row has a pin icon from the item's pinned flag, a badge for its type, its name, and its logo
 * loaded through the shared Picasso instance. addFavorite sends the pin or unpin request for an
 * item through a new VolleyConnection whose delegate is this adapter. Both result callbacks have
 * empty bodies.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.model.Offer;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter implements OnTaskCompleted {

    private List<Offer> contentList;
    private Context context;
    private LayoutInflater layoutInflater;
    private final static String TAG = NewsAdapter.class.getSimpleName();
    /**
     * Row layout resource id; the layout must contain the pin, icon_badge_notice, txt_content_1
     * and img_content views.
     */
    private int layout;

    public NewsAdapter(Context context, List<Offer> contentList, int layout){
        this.layout = layout;
        this.context = context;
        this.contentList = contentList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Object getItem(int i) {
        return contentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View item, ViewGroup parent) {
        View listItem = item;

        if(item == null){
            listItem = layoutInflater.inflate(layout, parent, false);
        }

        Offer offer = this.contentList.get(position);

        ImageView pinImage = listItem.findViewById(R.id.pin);
        // The icon is set again on every bind because a recycled row may still show another item's
        // pin state; no click listener is attached here.
        pinImage.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);

        ImageView iconBadgeNotice = listItem.findViewById(R.id.icon_badge_notice);
        // A type of "1" gets the notice badge, and every other value, for example "2", gets the
        // event badge; getType() must not be null.
        iconBadgeNotice.setImageResource(offer.getType().equals("1") ? R.drawable.ic_badge_notice : R.drawable.ic_badge_event);

        ((TextView)listItem.findViewById(R.id.txt_content_1)).setText(offer.getName());

        // The logo goes to Picasso without an empty check, and into() on a recycled view replaces
        // the request still pending for it.
        MyApplication.mPicasso
                .load(offer.getLogo())
                .placeholder(R.drawable.ic_placeholder)
                .fit()
                .centerCrop()
                .into((ImageView) listItem.findViewById(R.id.img_content));

        return listItem;
    }

    @Override
    public void processFinish(JSONObject output, String task) {

    }

    @Override
    public void processFinish(JSONArray output, String task) {

    }

    /**
     * Pins or unpins a news item: DELETE when it is already pinned, PUT otherwise. The item's id
     * is sent as news_id.
     */
    private void addFavorite(Context context, Offer offer) {
        // Without a user token no request is sent and the login-required alert is shown instead.
        if(Constants.TOKEN_USER != null){
            Map<String, String> params = new HashMap<>();
            params.put("news_id", String.valueOf(offer.getid()));
            JSONObject jsonParams = new JSONObject(params);

            // A fresh connection is made on each call, with this adapter as the delegate that
            // receives the response.
            VolleyConnection connection = new VolleyConnection(context);
            connection.delegate = this;
            int requestMethod = offer.is_pinned() ? Request.Method.DELETE : Request.Method.PUT;

            // The token and the tag "favorite" go with the request; the adapter's processFinish
            // has an empty body, so the item's pinned flag stays as it was.
            connection.connWs("https://backend.example/api/customer/pin/news", requestMethod, jsonParams, Constants.TOKEN_USER, "favorite");
        } else {
            Alert.show(context, false, context.getString(R.string.login_required), 3000L);
        }
    }
}

/*
 * Shows featured items of several kinds (news, events, stores, offers) in a list. Each row has a
 * name, an image loaded through the shared Picasso instance and a pin icon. Tapping the pin goes
 * through PinClickListener, which sends a Volley request to the endpoint for the item's type. When
 * the response has no "code" key, the listener flips the item's pinned flag and swaps the icon.
 * Pinning needs Constants.TOKEN_USER to be set; without it only a login-required alert appears.
 * The adapter's own VolleyConnection has the adapter as delegate, and both of its callbacks have
 * empty bodies.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.model.Featured;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.Request;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedAdapter extends BaseAdapter implements OnTaskCompleted {

    private Context context;
    private List<Featured> contentList;
    private LayoutInflater layoutInflater;
    private final static String TAG = FeaturedAdapter.class.getSimpleName();
    private VolleyConnection connection;

    public FeaturedAdapter(Context context, List<Featured> contentList){
        this.context = context;
        this.contentList = contentList;
        this.connection = new VolleyConnection(context);
        this.connection.delegate = this;
    }

    @Override
    public int getCount() {
        return this.contentList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.contentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View item, ViewGroup parent) {

        View listItem = item;

        if(item == null){
            // The inflater is looked up only when a row has to be inflated, and is then kept in
            // the field, which the constructor leaves null.
            layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = layoutInflater.inflate(R.layout.item_list, parent, false);
        }

        Featured featured = contentList.get(position);

        ImageView pinImage = listItem.findViewById(R.id.pin);
        // The icon is reset from the item's flag on every bind, since a recycled row may still
        // show another item's pin state.
        pinImage.setImageResource(featured.isPinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);
        // A new listener bound to this Featured is set each time, so a tap acts on the item now
        // shown and not on the row's earlier one.
        pinImage.setOnClickListener(new PinClickListener(context, featured));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("dd/MM");

        ((TextView)listItem.findViewById(R.id.txt_content_1)).setText(featured.getName());

        // A null or empty image URL shows the static placeholder instead of making a request,
        // and cancels a load still pending for the row's earlier item.
        if( featured.getImage() != null && !featured.getImage().isEmpty()){
            MyApplication.mPicasso
                    .load(featured.getImage())
                    .placeholder(R.drawable.ic_placeholder)
                    .fit()
                    .centerCrop()
                    .into((ImageView) listItem.findViewById(R.id.img_content));
        } else{
            MyApplication.mPicasso.cancelRequest((ImageView) listItem.findViewById(R.id.img_content));
            ((ImageView) listItem.findViewById(R.id.img_content))
                    .setImageResource(R.drawable.ic_placeholder);
        }

        return listItem;
    }

    @Override
    public void processFinish(JSONObject output, String task) {

    }

    @Override
    public void processFinish(JSONArray output, String task) {
        // Leave blank intentionally!
    }

    /**
     * A new instance is made on each bind. It holds one item, its own VolleyConnection and, after
     * a tap, the pin view to update when the response arrives.
     */
    public class PinClickListener implements View.OnClickListener, OnTaskCompleted {

        private Context context;
        private final String TAG = PinClickListener.class.getSimpleName();
        private final static String PIN_TAG = "pin";

        private VolleyConnection connection;
        private Featured featured;

        /**
         * Set in onClick and read in toggleFeatured; a response can arrive only after onClick has
         * sent a request, so the view is set by then.
         */
        private ImageView pin;


        /**
         * Type strings compared with Featured.getType(); News and Event share the same endpoint
         * and id key.
         */
        private final static String NEWS = "News";
        private final static String EVENT = "Event";
        private final static String STORE = "Store";
        private final static String OFFER = "Offer";

        public PinClickListener(Context context, Featured featured) {
            this.featured = featured;
            this.context = context;
            this.connection = new VolleyConnection(context);
            this.connection.delegate = this;
        }

        @Override
        public void onClick(View view) {

            // The clicked view is the pin ImageView that getView registered this listener on,
            // hence the cast.
            this.pin = (ImageView) view;

            // Without a user token no request is sent, and the login-required alert is shown with
            // 3000L as its duration argument.
            if(Constants.TOKEN_USER != null){

                // The URL, key and method depend on the item type and its current pin state. For
                // example, a pinned Offer sends DELETE to the sale endpoint with sale_id.
                String url = getUrlByFeatureType();
                int method = getRequestMethodByPinStatus();

                // The body is a one-field JSON object, for example {"news_id":"42"} for a news
                // item with id 42; because the map holds strings, the id is sent as a string.
                Map<String, String> params = new HashMap<>();
                params.put(attributeName(), Integer.toString(featured.getId()));
                JSONObject jsonParams = new JSONObject(params);

                this.connection.connWs(url, method, jsonParams, Constants.TOKEN_USER, PIN_TAG);

            } else{
                Alert.show(context, false, context.getString(R.string.login_required), 3000L);
            }
        }

        @Override
        public void processFinish(JSONObject output, String task) {

            // A "code" key in the response is treated as an error: the not-found alert is shown
            // and the pin state stays as it was.
            if(output.has("code")){
                Alert.show(this.context, false, context.getString(R.string.erro_ws_not_found), 3000L);
            } else{
                toggleFeatured();
                Log.i(TAG, "Process Finish: " + output.toString());
            }
        }

        @Override
        public void processFinish(JSONArray output, String task) {
            // Leave blank intentionally!
        }

        /**
         * Flips the model's flag first and then redraws the icon from the new value, so the model
         * and the icon change together and only after a successful response.
         */
        private void toggleFeatured(){
            this.featured.togglePin();

            int  drawableResId = this.featured.isPinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off;

            pin.setImageResource(drawableResId);
        }

        /**
         * Returns the JSON key for the item's id; an unknown type gives an empty key.
         */
        private String attributeName(){

            if(featured.getType().equals(NEWS) || featured.getType().equals(EVENT)){
                return "news_id";
            } else if(featured.getType().equals(STORE)) {
                return "brand_id";
            } else if(featured.getType().equals(OFFER)) {
                return "sale_id";
            }

            return "";
        }

        /**
         * Uses the same type mapping as attributeName, so the two must be changed together; an
         * unknown type yields an empty URL.
         */
        private String getUrlByFeatureType(){
            if(featured.getType().equals(NEWS) || featured.getType().equals(EVENT)){
                return "https://backend.example/api/customer/pin/news";
            } else if(featured.getType().equals(STORE)) {
                return "https://backend.example/api/customer/preferences/brand";
            } else if(featured.getType().equals(OFFER)) {
                return "https://backend.example/api/customer/pin/sale";
            }

            return "";
        }

        // Unpins when already pinned, pins otherwise
        private int getRequestMethodByPinStatus(){
            return this.featured.isPinned() ? Request.Method.DELETE : Request.Method.PUT;
        }
    }
}

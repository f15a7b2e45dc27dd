/*
 * Shows offers in rows of a layout the caller chooses. Each row has a pin icon from the offer's
 * pinned flag, a "publicado em" line with the start date as day/month, the offer's name, and its
 * logo loaded through the shared Picasso instance. The adapter only displays data and attaches no
 * listeners. The constructor keeps the list reference it is given, and getView reads that list
 * directly.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.model.Offer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class OfferAdapter extends BaseAdapter {

    private List<Offer> contentList;
    private Context context;
    private final static String TAG = OfferAdapter.class.getSimpleName();
    /**
     * Row layout resource id; the layout must contain the pin, txt_content_1, txt_content_2 and
     * img_content views.
     */
    private int layout;

    public OfferAdapter(Context context, List<Offer> contentList, int layout){
        this.contentList = contentList;
        this.context = context;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Offer getItem(int i) {
        return contentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View item, ViewGroup parent) {
        View listItem = item;

        if(item == null){
            // The inflater is looked up only when a new row has to be created.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(layout, parent, false);
        }

        Offer offer = this.contentList.get(position);

        ImageView pinImage = listItem.findViewById(R.id.pin);
        // The icon is set again on every bind because a recycled row may still show another
        // offer's pin state.
        pinImage.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("dd/MM");

        // Starts empty, so a null start date, or one that does not parse, clears the date text a
        // recycled row may still show.
        String date = "";
        if(offer.getDate_from() != null){
            try {
                // Start dates are read as yyyy-MM-dd HH:mm:ss, and only the day and month are
                // kept, each as two digits.
                date = "publicado em " + format.format(sdf.parse(offer.getDate_from()));
            } catch (ParseException e) {
                // A bad date is logged, and the row is bound with an empty date line.
                Log.e(TAG, e.getMessage());
            }
        }

        ((TextView)listItem.findViewById(R.id.txt_content_2)).setText(date);
        ((TextView)listItem.findViewById(R.id.txt_content_1)).setText(offer.getName());

        // A null or empty logo shows the static placeholder instead of making a request, and
        // cancels a load still pending for the row's earlier offer.
        if( contentList.get(position).getLogo() != null && !contentList.get(position).getLogo().isEmpty()){
            MyApplication.mPicasso
                    .load(this.contentList.get(position).getLogo())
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
}

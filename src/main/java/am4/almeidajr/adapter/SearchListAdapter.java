/*
 * Shows mixed search results from SearchActivity as rows of name, a Portuguese type label and a
 * logo. getView derives the label from each result's entity class and type. It loads the logo
 * through the shared Picasso instance and falls back to a placeholder when the result has no logo
 * URL.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<SearchActivity.SearchResult> searchResults;

    public SearchListAdapter(Context context, List<SearchActivity.SearchResult> searchResults){
        this.context = context;
        this.searchResults = searchResults;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return searchResults.size();
    }

    /**
     * Returns the result type directly, so callers need no cast.
     */
    @Override
    public SearchActivity.SearchResult getItem(int position) {
        return searchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A fresh row is inflated only when none is offered for reuse; every field below is
        // overwritten, so a recycled row keeps nothing from its earlier result.
        if (v == null) {
            v = layoutInflater.inflate(R.layout.item_list_search, parent, false);
        }

        SearchActivity.SearchResult item = searchResults.get(position);
        TextView content1 = v.findViewById(R.id.txt_content_1);
        content1.setText(item.getName());

        // Stays empty for any entity class the switch does not list, so such rows show no type
        // label.
        String typeFunction = "";
        switch (item.getEntity_class()){
            case "Store":
                // Entity type 1 marks a store as "Loja"; any other value labels it "Restaurante".
                typeFunction = item.getEntity_type() == 1 ? "Loja" : "Restaurante";
                break;
            case "News":
                // For news, type 1 means "Novidade" and any other value "Evento"; sales and movies
                // get one label whatever their type.
                typeFunction = item.getEntity_type() == 1 ? "Novidade" : "Evento";
                break;
            case "Sale":
                typeFunction = "Promoção";
                break;
            case "CinemaMovie":
                typeFunction = "Cinema";
                break;
        }

        TextView content2 = v.findViewById(R.id.txt_content_2);
        content2.setText(typeFunction);

        // The logo loads only for a non-empty URL. NO_CACHE bypasses Picasso's memory cache. An
        // empty URL cancels a load still pending for the row's earlier result and shows the
        // placeholder.
        if(!item.getLogo().isEmpty()) {

            MyApplication.mPicasso.load(item.getLogo())
                    .placeholder(R.drawable.ic_placeholder)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into((ImageView) v.findViewById(R.id.img_content));
        } else {
            MyApplication.mPicasso.cancelRequest((ImageView) v.findViewById(R.id.img_content));
            ((ImageView) v.findViewById(R.id.img_content)).setImageResource(R.drawable.ic_placeholder);
        }

        return v;
    }


}

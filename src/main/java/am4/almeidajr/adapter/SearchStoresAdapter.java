/*
 * Backs an expandable, name-filterable search list of stores grouped under titles. The constructor
 * points both originalData and filteredData at the same map. The filter always searches
 * originalData and publishes a fresh map to filteredData, with expandableListTitle rebuilt from
 * its keys. Group and child lookups resolve a group position to a title and the title to a list in
 * filteredData. Child rows show a badge total, the store name, its first segment and a
 * Picasso-loaded logo, and each group header expands its group when drawn.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.model.Stores;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchStoresAdapter extends BaseExpandableListAdapter implements Filterable {

    private Context context;
    /**
     * Titles in display order; each must be a key of filteredData, which getChild and
     * getChildrenCount index by title.
     */
    private List<String> expandableListTitle;
    /**
     * Complete grouped data; it is assigned only in the constructor and searched by every filter
     * run.
     */
    private HashMap<String, List<Stores>> originalData = null;
    /**
     * Data currently displayed; it is the same map as originalData until a filter result arrives.
     */
    private HashMap<String, List<Stores>> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public SearchStoresAdapter(Context context, List<String> expandableListTitle,
                          HashMap<String, List<Stores>> expandableListDetail){
        this.context = context;
        this.originalData = expandableListDetail;
        this.filteredData = expandableListDetail;
        this.expandableListTitle = expandableListTitle;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition){
        return this.filteredData.get(this.expandableListTitle.get(listPosition))
                .get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition){
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent){
        View v = convertView;
        if (v == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.item_list_search, parent, false);
        }

        Stores stores = (Stores) getChild(listPosition, expandedListPosition);

        // The badge sums news, events and sales, and is visible only for a positive total.
        int badge = stores.getNews() + stores.getEvents() + stores.getSales();
        // A zero or negative sum hides the badge, though its text is still set below.
        if(badge > 0)
            v.findViewById(R.id.icon_badge).setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.icon_badge).setVisibility(View.GONE);
        TextView txtBadge = v.findViewById(R.id.icon_badge);
        txtBadge.setText(String.valueOf(badge));

        TextView txtContent1 = v.findViewById(R.id.txt_content_1);
        txtContent1.setText(stores.getName());

        TextView txtContent2 = v.findViewById(R.id.txt_content_2);
        // Only the first segment's name shows, so each store needs at least one segment.
        txtContent2.setText(stores.getSegments().get(0).getName());

        // The logo loads only for a non-empty URL. NO_CACHE skips Picasso's memory cache. An
        // empty URL cancels a load still pending for the row's earlier store and shows the
        // placeholder.
        if(!stores.getLogo().isEmpty()) {

            MyApplication.mPicasso.load(stores.getLogo())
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

    @Override
    public int getChildrenCount(int listPosition){
        // Counts the children of the titled group in filteredData, not in originalData.
        return this.filteredData.get(this.expandableListTitle.get(listPosition)).size();
    }

    @Override
    public Object getGroup(int listPosition){
        return this.expandableListTitle.get(listPosition);
    }

    @Override
    public long getGroupId(int listPosition){
        return listPosition;
    }

    @Override
    public int getGroupCount(){
        return this.expandableListTitle.size();
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent){
        View v = convertView;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.item_title_expandable_list_view, parent, false);
        }

        // The parent must be an ExpandableListView; expanding the group on every draw means it
        // shows its stores without a tap.
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        mExpandableListView.expandGroup(listPosition);

        String listTitle = (String) getGroup(listPosition);
        TextView txtListChild = v.findViewById(R.id.txt_title_expandable_list);
        txtListChild.setText(listTitle);

        return v;
    }

    @Override
    public boolean hasStableIds(){
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition){
        return true;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            HashMap<String, List<Stores>> tempListData = originalData;
            HashMap<String, List<Stores>> tListFinal = new HashMap<>();

            Stores item;
            // Shared by every pass of the loop, so matches from all source groups pile into one
            // list.
            List<Stores> innerList = new ArrayList<>();

            // All matches from every group are collected under a single group named after the query
            for (String key : tempListData.keySet()) {
                List<Stores> list = tempListData.get(key);
                for (int j = 0; j < list.size(); j++) {
                    item = list.get(j);
                    // Both sides are lowercased, so the match ignores case; an empty query is
                    // contained in every name and keeps all stores.
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        innerList.add(item);
                    }
                }
                // Each pass puts the same key again, which leaves a single entry; e.g. query "bo"
                // over {A:[Books], B:[Bowl, Cafe]} ends as {"bo":[Books, Bowl]}. An empty
                // originalData leaves the map empty.
                tListFinal.put(constraint.toString(), innerList);
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = tListFinal;
            // count holds the group count, 0 or 1, rather than the number of matching stores.
            filterResults.count = tListFinal.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredData = (HashMap<String, List<Stores>>) results.values;
            // Because the titles come from the result keys, the only group header afterwards shows
            // the query text as typed.
            expandableListTitle = new ArrayList<>(filteredData.keySet());
            notifyDataSetChanged();
        }
    }
}

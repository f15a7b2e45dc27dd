/*
 * Backs an expandable search list of gastronomy entries grouped under titles, and filters them by
 * name. Both data fields start as the map given to the constructor. The filter always reads
 * originalData and publishes a new map into filteredData, plus a title list rebuilt from its keys,
 * so group and child lookups go through expandableListTitle into filteredData. Each child row
 * shows a badge total, the name, its first segment's name and a logo loaded through the shared
 * Picasso instance, and each group expands as soon as its header is drawn.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.model.Gastronomy;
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

public class SearchGastronomyAdapter extends BaseExpandableListAdapter implements Filterable {

    private Context context;
    /**
     * Group titles in display order; every title must be a key of filteredData, since getChild and
     * getChildrenCount look the list up by it.
     */
    private List<String> expandableListTitle;
    /**
     * Full grouped data that the filter always searches; it is assigned only in the constructor.
     */
    private HashMap<String, List<Gastronomy>> originalData = null;
    /**
     * Map currently shown; it is the same map as originalData until the first filter result is
     * published.
     */
    private HashMap<String, List<Gastronomy>> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public SearchGastronomyAdapter(Context context, List<String> expandableListTitle,
                          HashMap<String, List<Gastronomy>> expandableListDetail){
        this.context = context;
        this.originalData = expandableListDetail;
        this.filteredData = expandableListDetail;
        this.expandableListTitle = expandableListTitle;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition){
        // Resolves the group position to its title, then the title to its list in filteredData.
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

        Gastronomy gastronomy = (Gastronomy) getChild(listPosition, expandedListPosition);

        // The badge sums news, events and sales, and is visible only when that total is
        // nonzero.
        int badge = gastronomy.getNews() + gastronomy.getEvents() + gastronomy.getSales();
        if(badge != 0)
            v.findViewById(R.id.icon_badge).setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.icon_badge).setVisibility(View.GONE);
        TextView txtBadge = v.findViewById(R.id.icon_badge);
        txtBadge.setText(String.valueOf(badge));

        TextView txtContent1 = v.findViewById(R.id.txt_content_1);
        txtContent1.setText(gastronomy.getName());

        TextView txtContent2 = v.findViewById(R.id.txt_content_2);
        // Only the first segment's name is shown, so each entry needs at least one segment.
        txtContent2.setText(gastronomy.getSegments().get(0).getName());

        // The logo loads only for a non-empty URL. NO_CACHE skips Picasso's memory cache for both
        // lookup and storage. An empty URL cancels a load still pending for the row's earlier
        // item and shows the placeholder.
        if(!gastronomy.getLogo().isEmpty()) {

            MyApplication.mPicasso.load(gastronomy.getLogo())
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

        // The parent is cast to ExpandableListView, so this adapter works only inside one; each
        // group is expanded whenever its header is drawn, so its children show without a tap.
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

            HashMap<String, List<Gastronomy>> tempListData = originalData;
            HashMap<String, List<Gastronomy>> tListFinal = new HashMap<>();

            Gastronomy item;
            List<Gastronomy> innerList = new ArrayList<>();

            // All matches from every group are collected under a single group named after the query
            for (String key : tempListData.keySet()) {
                List<Gastronomy> list = tempListData.get(key);
                for (int j = 0; j < list.size(); j++) {
                    item = list.get(j);
                    // Case is ignored on both sides, and an empty query is contained in every
                    // name, so it returns all items.
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        innerList.add(item);
                    }
                }
                // The same key is put once per source group, so the map ends with at most one
                // entry; e.g. query "Pi" over {A:[Pizza], B:[Pier, Sushi]} gives {"Pi":[Pizza,
                // Pier]}. With no source groups the map stays empty and no group is shown.
                tListFinal.put(constraint.toString(), innerList);
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = tListFinal;
            // count is the number of groups, 0 or 1, not the number of matching entries.
            filterResults.count = tListFinal.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredData = (HashMap<String, List<Gastronomy>>) results.values;
            // Titles are rebuilt from the result keys, so after filtering the only group header
            // reads the query text.
            expandableListTitle = new ArrayList<>(filteredData.keySet());
            notifyDataSetChanged();
        }
    }
}

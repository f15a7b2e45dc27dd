/*
 * Lists services by name and logo, filters them by name, and opens InternalActivityService for the
 * service in the tapped row. originalData keeps the full list given to the constructor, while
 * filteredData is what getCount, getItem and getView read. The filter searches originalData,
 * publishes its matches into filteredData and then refreshes the list.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.internals.InternalActivityService;
import am4.almeidajr.model.Service;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ServiceAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Complete list; it is assigned only in the constructor, so each filter run searches all
     * services, not the last result.
     */
    private List<Service> originalData = null;
    /**
     * Displayed subset; it is the same list as originalData until a filter result is published.
     */
    private List<Service> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    
    public ServiceAdapter(Context context, List<Service> contentList){
        this.originalData = contentList;
        this.filteredData = contentList;
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = layoutInflater.inflate(R.layout.item_list_service, parent, false);
        }

        TextView txtService = v.findViewById(R.id.txt_service);
        // Name and logo both come from filteredData, so positions index the filtered list.
        txtService.setText(filteredData.get(position).getName());

        // Loads with Picasso's default caching, and shows the placeholder until the image arrives.
        MyApplication.mPicasso
                .load(filteredData.get(position).getLogo())
                .placeholder(R.drawable.ic_placeholder)
                .fit()
                .into((ImageView) v.findViewById(R.id.img_service));

        // The image and the whole row open the same screen. Both listeners are reset on each bind
        // so the captured position matches the row.
        v.findViewById(R.id.img_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, InternalActivityService.class)
                        .putExtra("extras", filteredData.get(position)));
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, InternalActivityService.class)
                        .putExtra("extras", filteredData.get(position)));
            }
        });

        return v;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Finds matches in performFiltering and applies them in publishResults; Filter calls the first
     * off the UI thread and the second on it.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            List<Service> tempList = originalData;

            // Sized to the full list, the largest possible result.
            List<Service> tListFinal = new ArrayList<>(tempList.size());

            for (int i = 0; i < tempList.size(); i++) {

                Service item = tempList.get(i);
                // Case is ignored on both sides; e.g. query "COR" keeps "Cortes" and "Decoração"
                // but drops "Lavanderia". An empty query keeps every service.
                if(item.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                    tListFinal.add(item);
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = tListFinal;
            filterResults.count = tListFinal.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Replaces the shown list with the matches in their original order; originalData is
            // left untouched.
            filteredData = (List<Service>) results.values;

            notifyDataSetChanged();
        }
    }

}

/*
 * Shows brands (Stores) in a grid and lets the user toggle each one on or off. A tap flips the
 * cell's check overlay. On select it sets the brand's selected flag and adds the brand to the
 * shared static collection Constants.BRANDS; on deselect it clears the flag and removes the brand.
 * When a cell is bound, the brand's stored flag decides the overlay, so a recycled cell shows the
 * state of the brand it now holds. Logos are downloaded asynchronously with DownloadImageTask.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.model.Stores;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BrandAdapter extends BaseAdapter {

    private List<Stores> storesList;
    private Context context;
    private LayoutInflater layoutInflater;

    public BrandAdapter(Context context, List<Stores> storesList) {
        this.context = context;
        this.storesList = storesList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.storesList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.storesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View item, ViewGroup group) {

        // listItem is final because the click listener below reads it. A recycled cell is reused;
        // otherwise item_grid_brand is inflated without being attached to the grid.
        final View listItem = (item == null) ? this.layoutInflater.inflate(R.layout.item_grid_brand, group, false) : item;

        final Stores stores = storesList.get(position);

        TextView txtName = listItem.findViewById(R.id.txt_name_brand);
        txtName.setText(stores.getName());

        // The listener is replaced on every bind, so a tap acts on the brand now at this position,
        // captured as stores.
        listItem.findViewById(R.id.layout_brand_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // The overlay's current visibility, not the brand's flag, decides which way the tap
               // toggles.
               if(listItem.findViewById(R.id.layer_brand_selected).getVisibility() == View.GONE){
                   listItem.findViewById(R.id.layer_brand_selected).setVisibility(View.VISIBLE);
                   ImageView imgBrandSelected = listItem.findViewById(R.id.img_brand_selected);
                   imgBrandSelected.setImageResource(R.drawable.ic_check);

                   // The contains check keeps a brand from being added to Constants.BRANDS twice,
                   // and contains compares with Stores.equals. The flag is set only when the brand
                   // was missing from the collection.
                   if(!Constants.BRANDS.contains(stores)){
                       stores.setSelected(true);
                       Constants.BRANDS.add(stores);
                   }

               } else {
                   listItem.findViewById(R.id.layer_brand_selected).setVisibility(View.GONE);
                   ImageView imgBrandSelected = listItem.findViewById(R.id.img_brand_selected);
                   imgBrandSelected.setImageResource(R.drawable.ic_plus);

                   // Likewise the flag is cleared and the brand removed only when the collection
                   // holds it, so a second deselect changes nothing.
                   if(Constants.BRANDS.contains(stores)){
                       stores.setSelected(false);
                       Constants.BRANDS.remove(stores);
                   }
               }
            }
        });

        // Brands already marked as selected get the checked look again, and are added to
        // Constants.BRANDS if they are missing; the others get the unchecked look of the layout.
        if (stores.isSelected()){
            listItem.findViewById(R.id.layer_brand_selected).setVisibility(View.VISIBLE);
            ImageView imgBrandSelected = listItem.findViewById(R.id.img_brand_selected);
            imgBrandSelected.setImageResource(R.drawable.ic_check);

            if(!Constants.BRANDS.contains(stores)){
                Constants.BRANDS.add(stores);
            }
        } else {
            listItem.findViewById(R.id.layer_brand_selected).setVisibility(View.GONE);
            ((ImageView) listItem.findViewById(R.id.img_brand_selected)).setImageResource(R.drawable.ic_plus);
        }

        // getLogo() must not be null here. An empty logo skips the download and shows the
        // placeholder, and a download still running for the row's earlier brand is dropped.
        if(!stores.getLogo().isEmpty()){
            ImageView img_brand = listItem.findViewById(R.id.img_brand);
            img_brand.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
            // The placeholder stays until the task puts the downloaded logo into img_brand.
            new DownloadImageTask(img_brand).execute(stores.getLogo());
        } else {
            listItem.findViewById(R.id.img_brand).setTag(null);
            ((ImageView) listItem.findViewById(R.id.img_brand)).setImageResource(R.drawable.ic_placeholder);
        }

        return listItem;
    }
}

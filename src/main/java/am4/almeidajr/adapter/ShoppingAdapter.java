/*
 * Binds a list of Shopping items to list rows, each showing a name and a picture loaded in the
 * background, and keeps at most one item selected. When hasUser is true, tapping a row clears the
 * selected flag on every item, toggles the tapped item based on its check mark's current
 * visibility, stores that item in Constants.SHOPPING and asks the list to redraw. The redraw then
 * renders every row from its selected flag. Drawing a selected row also calls goToNextScreen on
 * the context, so the context must be a ShoppingSelectActivity.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.ShoppingSelectActivity;
import am4.almeidajr.model.Shopping;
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

public class ShoppingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Shopping> shoppings;
    /**
     * When false, rows get no click listener, so selection cannot be changed through this adapter.
     */
    private boolean hasUser = false;

    public ShoppingAdapter(Context context, List<Shopping> shoppings, boolean hasUser) {
        this.shoppings = shoppings;
        this.context = context;
        this.hasUser = hasUser;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return shoppings.size();
    }

    @Override
    public Object getItem(int position) {
        return shoppings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; a new one is inflated against the parent for its layout
        // params but not attached (attachToRoot false).
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.item_list_shopping, parent,false);
        }

        // The parameter is reassigned above, so the anonymous listener needs this final copy of
        // the row view.
        final View finalConvertView = convertView;
        final Shopping shopping = shoppings.get(position);

        TextView txtName = convertView.findViewById(R.id.txt_name_shopping);
        txtName.setText(shopping.getName());

        ImageView imageView = convertView.findViewById(R.id.img_shopping);
        // setando "placeholder" como imagem padrão
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
        // carregando a imagem da internet de forma assincrona
        new DownloadImageTask(imageView).execute(shopping.getShopping_picture());

        // The cast fails unless the context is a ShoppingSelectActivity. goToNextScreen runs on
        // every draw of a selected row, including the redraw that follows a tap.
        if (shopping.isSelected()) {
            convertView.findViewById(R.id.layer_shopping_selected).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.img_shopping_selected).setVisibility(View.VISIBLE);
            ((ShoppingSelectActivity)context).goToNextScreen();
        } else {
            convertView.findViewById(R.id.layer_shopping_selected).setVisibility(View.GONE);
            // The check mark uses INVISIBLE rather than GONE because the click handler tests for
            // exactly INVISIBLE to decide that the row is unselected.
            convertView.findViewById(R.id.img_shopping_selected).setVisibility(View.INVISIBLE);
        }

        if (hasUser) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing every flag first is what keeps the selection to a single item.
                    for (Shopping shop:shoppings) {
                        shop.setSelected(false);
                    }
                    // The view is read instead of shopping.isSelected(), because the loop above
                    // has just cleared that flag.
                    if (finalConvertView.findViewById(R.id.img_shopping_selected).getVisibility() == View.INVISIBLE) {
                        shopping.setSelected(true);
                        finalConvertView.findViewById(R.id.layer_shopping_selected).setVisibility(View.VISIBLE);
                        finalConvertView.findViewById(R.id.img_shopping_selected).setVisibility(View.VISIBLE);
                    } else {
                        shopping.setSelected(false);
                        finalConvertView.findViewById(R.id.layer_shopping_selected).setVisibility(View.GONE);
                        finalConvertView.findViewById(R.id.img_shopping_selected).setVisibility(View.INVISIBLE);
                    }
                    // This is set to the tapped item even when the tap deselects it.
                    Constants.SHOPPING = shopping;
                    // Redrawing every row removes the overlay from whichever row was selected
                    // before.
                    ShoppingAdapter.this.notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }
}

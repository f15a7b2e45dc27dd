/*
 * Fills a navigation menu from NavigationContent items, with an icon and a label in each row. The
 * caller passes in the row layout, so the adapter works with any layout that has imIconMenu and
 * txtItemMenu views.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.model.NavigationContent;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    private Context context;
    private List<NavigationContent> menuItens;
    /**
     * This layout resource is inflated for each new row and must contain an ImageView imIconMenu
     * and a TextView txtItemMenu.
     */
    private int layoutContent;

    public NavigationAdapter(Context context, List<NavigationContent> menuItens, int layoutContent) {
        this.context = context;
        this.menuItens = menuItens;
        this.layoutContent = layoutContent;
    }

    @Override
    public int getCount() {
        return menuItens.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's layout parameters from the XML are not
            // applied and the list supplies its own.
            view = inflater.inflate(layoutContent, null);
        }

        ImageView imIconMenu = view.findViewById(R.id.imIconMenu);
        // getIcon() is used as a drawable resource id.
        imIconMenu.setImageResource(menuItens.get(i).getIcon());

        TextView txtItemMenu = view.findViewById(R.id.txtItemMenu);
        txtItemMenu.setText(menuItens.get(i).getMenuItem());

        return view;
    }
}

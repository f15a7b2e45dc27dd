package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * One-line rows for the drop-down dialogs (dialog_dropdown_layout). Each row shows the item's
 * text (toString), and getItem returns the item itself, so the click listeners cast it back to
 * String or ContactSubject.
 */
public class TextAdapter<T> extends BaseAdapter {

    private List<T> contentList;
    private LayoutInflater layoutInflater;

    public TextAdapter(Context context, List<T> contentList) {
        this.contentList = contentList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The filter dialogs can open before the segments reply arrives; a null list counts as
        // empty.
        return contentList != null ? contentList.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_list_dropdown, parent, false);
        }

        TextView txtItem = convertView.findViewById(R.id.txt_dropdown_item);
        txtItem.setText(String.valueOf(getItem(position)));

        return convertView;
    }
}

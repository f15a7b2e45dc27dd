/*
 * Lists notifications. Each row shows the publish date reduced to day/month, the title, the
 * shopping name looked up by its id, the message with HTML markup turned into plain text, and a
 * gray style when the notification is already read. All binding happens inside one try block, and
 * the date is parsed before any view is written. So a sent date that does not parse leaves every
 * field of the row as it was, and a recycled row keeps the earlier notification's content.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.model.Notification;
import am4.almeidajr.util.Tools;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class NotifyAdapter extends BaseAdapter {

    private List<Notification> notificationList;
    private Context context;
    private LayoutInflater layoutInflater;
    private final  static String TAG = NotifyAdapter.class.getSimpleName();

    public NotifyAdapter(Context context, List<Notification> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.notificationList.size();
    }

    @Override
    public Notification getItem(int position) {
        return this.notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View item, ViewGroup viewParent) {

        View listItem = item;

        // Only a null item is inflated; otherwise the recycled row's views are overwritten below.
        if(item == null){
            listItem = layoutInflater.inflate(R.layout.item_list_notification, viewParent, false);
        }

        try {
            // Sent dates are read as yyyy-MM-dd HH:mm and shown as dd/MM, dropping year and time.
            // parse(String) ignores text after the pattern, so a value that also carries seconds
            // still parses.
            SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat format = new SimpleDateFormat("dd/MM");
            Notification notification = notificationList.get(position);

            ((TextView)listItem.findViewById(R.id.date)).setText("publicado em " + format.format(sdt.parse(notification.getSent_date())));
            ((TextView)listItem.findViewById(R.id.title)).setText(notification.getTitle());
            ((TextView)listItem.findViewById(R.id.shoppingName)).setText(Tools.getShoppingById(notification.getShopping_id()));
            ((TextView)listItem.findViewById(R.id.content)).setText(Html.fromHtml(notification.getMessage()).toString());

            // Read notifications get the gray background and gray text on all four text fields;
            // unread ones get the background and colours of the layout back (the row may be recycled).
            boolean isAlreadyRead = notification.isAlready_read();
            if(isAlreadyRead){
                listItem.findViewById(R.id.layout_content).setBackground(context.getResources().getDrawable(R.drawable.round_gray));
                ((TextView)listItem.findViewById(R.id.date)).setTextColor(context.getResources().getColor(R.color.cinza_dropdown));
                ((TextView)listItem.findViewById(R.id.title)).setTextColor(context.getResources().getColor(R.color.cinza_dropdown));
                ((TextView)listItem.findViewById(R.id.shoppingName)).setTextColor(context.getResources().getColor(R.color.cinza_dropdown));
                ((TextView)listItem.findViewById(R.id.content)).setTextColor(context.getResources().getColor(R.color.cinza_dropdown));
            } else {
                listItem.findViewById(R.id.layout_content).setBackground(context.getResources().getDrawable(android.R.color.white));
                ((TextView)listItem.findViewById(R.id.date)).setTextColor(context.getResources().getColor(R.color.app_text_secondary));
                ((TextView)listItem.findViewById(R.id.title)).setTextColor(context.getResources().getColor(R.color.app_text_primary));
                ((TextView)listItem.findViewById(R.id.shoppingName)).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((TextView)listItem.findViewById(R.id.content)).setTextColor(context.getResources().getColor(R.color.app_text_primary));
            }
        } catch (ParseException e) {
            // Only the parse error is caught and logged; the row is still returned and shown.
            Log.e(TAG, e.getMessage());
        }

        return listItem;
    }
}

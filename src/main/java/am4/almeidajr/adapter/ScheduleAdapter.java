/*
 * Lists schedule entries, one row per Schedule, each holding a shortened week-day name and its
 * hours text read straight from the list passed in.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.model.Schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Schedule> contentList;

    public ScheduleAdapter(Context context, List<Schedule> contentList){
        this.contentList = contentList;
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Object getItem(int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;

        if (v == null) {
            // A new row is inflated only when the list offers none to reuse; a reused row has both
            // of its texts overwritten below.
            v = layoutInflater.inflate(R.layout.item_list_schedule, parent, false);
        }

        Schedule item = contentList.get(position);

        TextView weekDay = v.findViewById(R.id.txt_week_day);
        // Only the first three characters of the week-day name show, e.g. "Segunda" becomes "Seg";
        // a name shorter than three characters makes substring throw.
        weekDay.setText(item.getWeek_day().substring(0, 3));
        TextView hours = v.findViewById(R.id.txt_hours);
        // Hours text is shown as stored, without formatting.
        hours.setText(item.getHours());

        return v;
    }
}

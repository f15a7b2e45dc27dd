/*
 * Feeds a RecyclerView of shopping segments; each card shows the segment name over a drawable
 * chosen from that name. Tapping a card starts HomeActivity with the shopping, a "promo2" redirect
 * and the segment id. setFilter swaps in a copy of a new list and refreshes. The adapter also
 * registers itself as the delegate of its own VolleyConnection, and the payload bind records each
 * bound holder in viewHoldersList.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.R;
import am4.almeidajr.model.Segment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Tools;
import am4.almeidajr.util.VolleyConnection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SegmentAdapter extends RecyclerView.Adapter<SegmentAdapter.ViewHolder>
        implements OnTaskCompleted {

    private static final String TAG = SegmentAdapter.class.getSimpleName();
    private Context context;
    private List<Segment> contentList;
    private Shopping shopping;
    private User user;
    private FragmentActivity mActivity;
    private VolleyConnection connection;
    /**
     * Holders recorded by the payload bind; each bind appends one entry, guarded by synchronizing
     * on the list itself.
     */
    ArrayList<ViewHolder> viewHoldersList;

    private Handler handler = new Handler();

    public SegmentAdapter(Context context, List<Segment> contentList, Shopping shopping, User user,
                          FragmentActivity activity){
        this.context = context;
        this.contentList = contentList;
        this.shopping = shopping;
        this.user = user;
        this.mActivity = activity;
        this.connection = new VolleyConnection(context);
        // Registers this adapter for the connection's processFinish callbacks.
        this.connection.delegate = this;
        this.viewHoldersList = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_segment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return contentList != null ? contentList.size() : 0;
    }

    public void setFilter(List<Segment> content){
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        contentList = new ArrayList<>();
        contentList.addAll(content);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Binds from the current contentList, which setFilter may have replaced.
        final Segment segment = contentList.get(position);

        holder.segment = segment;

        holder.segmentName.setText(segment.getName());
        // The background drawable is looked up by the segment's name, e.g. "segment_alimentacao";
        // a segment without a name gets none.
        String  file = segment.getName() == null ? "" : Tools.removeAccent(segment.getName().toLowerCase()).replace(" ", "_");
        // getIdentifier returns 0 when no drawable matches the built name.
        int id = context.getResources().getIdentifier("segment_"+file, "drawable", context.getPackageName());
        holder.segmentBackground.setImageResource(id);

        // Set a listener for the whole list item.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The segment is captured as a final per bind, so each card opens the segment it
                // currently shows.
                Intent intent = new Intent(v.getContext(), HomeActivity.class)
                        .putExtra("extras", shopping);
                intent.putExtra("redirect", "promo2");
                intent.putExtra("segmentId", segment.getId());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // The base implementation forwards to the two-argument onBindViewHolder, so the full bind
        // runs before the holder is recorded.
        super.onBindViewHolder(holder, position, payloads);
        final Segment segment = contentList.get(position);

        synchronized (viewHoldersList){
            holder.setData(segment);
            viewHoldersList.add(holder);
        }
    }

    /**
     * Caches the card's views once at creation so binds avoid repeated lookups; segment holds the
     * item bound last.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final View content;
        final TextView segmentName;
        final ImageView segmentBackground;
        Segment segment;

        ViewHolder(View view) {
            super(view);
            content = view;
            segmentName = view.findViewById(R.id.tv_segment_name);
            segmentBackground = view.findViewById(R.id.image_segment);

        }

        public void setData(Segment segment) {
            this.segment = segment;
        }
    }

    @Override
    public void processFinish(JSONObject response, String tag) {

    }

    @Override
    public void processFinish(JSONArray response, String tag) {

    }
}

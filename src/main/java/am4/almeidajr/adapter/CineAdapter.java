package am4.almeidajr.adapter;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.model.Movie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Grid of movies showing the name, the next showing, the room, and badges for 3D and audio type.
 */
public class CineAdapter extends BaseAdapter {

    private List<Movie> contentList;
    private Context context;
    private LayoutInflater layoutInflater;

    public CineAdapter(Context context, List<Movie> contentList) {
        this.contentList = contentList;
        this.context =  context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Object getItem(int i) {
        return contentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View item, ViewGroup parent) {
        View listItem = item;

        if(item == null){
            listItem = layoutInflater.inflate(R.layout.item_grid_cine, parent, false);
        }

        // The second text line joins the next schedule and the room as "Prox <schedule> - <room>".
        Movie movie = this.contentList.get(position);

        ((TextView)listItem.findViewById(R.id.txt_content_1)).setText(movie.getName());
        ((TextView)listItem.findViewById(R.id.txt_content_2)).setText("Prox " + movie.getProxSchedule() + " - " + movie.getRoom());
        ((TextView)listItem.findViewById(R.id.txt_content_3)).setText("Para ver todos os horários, clique aqui");

        if(movie.is_3d()){
            listItem.findViewById(R.id.ic_3d).setVisibility(View.VISIBLE);
        } else {
            listItem.findViewById(R.id.ic_3d).setVisibility(View.GONE);
        }

        // Exactly one audio badge is shown: dubbed for "Dublado", national for "Nacional", and
        // subtitled for any other type. getType() must not be null. A recycled cell may show
        // another movie's badge, so all three are hidden first.
        listItem.findViewById(R.id.ic_dub).setVisibility(View.GONE);
        listItem.findViewById(R.id.ic_nacional).setVisibility(View.GONE);
        listItem.findViewById(R.id.ic_leg).setVisibility(View.GONE);
        if(movie.getType().equals("Dublado")) {
            listItem.findViewById(R.id.ic_dub).setVisibility(View.VISIBLE);
        } else if (movie.getType().equals("Nacional")){
            listItem.findViewById(R.id.ic_nacional).setVisibility(View.VISIBLE);
        } else {
            listItem.findViewById(R.id.ic_leg).setVisibility(View.VISIBLE);
        }

        // The banner must not be null. An empty banner skips the Picasso load, cancels one still
        // pending for the cell's earlier movie and clears the image.
        if (!contentList.get(position).getBanner().isEmpty()) {
            MyApplication.mPicasso
                    .load(this.contentList.get(position).getBanner())
                    .placeholder(R.drawable.ic_placeholder_cine)
                    .fit()
                    .centerCrop()
                    .into((ImageView) listItem.findViewById(R.id.img_content));
        } else {
            MyApplication.mPicasso.cancelRequest((ImageView) listItem.findViewById(R.id.img_content));
            ((ImageView) listItem.findViewById(R.id.img_content)).setImageDrawable(null);
        }

        return listItem;
    }
}

/*
 * Binds PostBlog items to rows of item_list_blog, showing each post's title and loading its image
 * with Picasso. The constructor keeps the list reference it is given, so getCount and getView read
 * that list directly.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.model.PostBlog;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class BlogAdapter extends BaseAdapter {

    private List<PostBlog> postList;
    private Context context;
    private LayoutInflater layoutInflater;

    public BlogAdapter(Context context, List<PostBlog> postList) {
        this.context = context;
        this.postList = postList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.postList.size();
    }

    /**
     * Returns PostBlog instead of Object, a covariant override, so callers need no cast.
     */
    @Override
    public PostBlog getItem(int position) {
        return this.postList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View item, ViewGroup group) {
        View listItem = item;

        if(listItem == null){
            listItem = this.layoutInflater.inflate(R.layout.item_list_blog, group, false);
        }

        PostBlog post = this.postList.get(position);

        TextView textTitle = listItem.findViewById(R.id.txt_content_1);
        textTitle.setText(post.getTitle());

        ImageView banner = listItem.findViewById(R.id.img_content);

        // Picasso shows the placeholder until the image arrives, and fit() scales it to the
        // ImageView's measured size. Calling into() again on a recycled view replaces the request
        // still pending for it.
        Picasso.with(this.context)
                .load(post.getImage())
                .placeholder(R.drawable.ic_placeholder)
                .fit()
                .into(banner);

        return listItem;
    }
}

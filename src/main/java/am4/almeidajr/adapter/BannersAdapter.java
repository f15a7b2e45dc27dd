/*
 * Fills a list with banner images from a List of BannersFragment.Banner. Each row's image is
 * downloaded asynchronously through DownloadImageTask. Tapping the image opens the banner's link
 * with an ACTION_VIEW intent. The constructor keeps the list reference it is given, so that list's
 * size and order decide every position the adapter reports.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.fragment.BannersFragment;
import am4.almeidajr.util.DownloadImageTask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class BannersAdapter extends BaseAdapter {

    private  List<BannersFragment.Banner> bannerList;
    private Context context;
    private LayoutInflater layoutInflater;

    public BannersAdapter(Context context, List<BannersFragment.Banner> bannerList) {
        this.context = context;
        this.bannerList = bannerList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.bannerList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.bannerList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View item, ViewGroup viewParent) {

        View listItem = item;

        // A recycled row is reused as is; only a null item is inflated, taking the parent's layout
        // params without being added to it.
        if(item == null){
            listItem = this.layoutInflater.inflate(R.layout.item_list_banner, viewParent, false);
        }

        ImageView banner = listItem.findViewById(R.id.img_banner);
        // A new listener is set on every bind and replaces the one from the row's earlier
        // position, so a recycled row opens the link of its current banner.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null link falls back to a fixed default URL.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse( bannerList.get(position).getLink() != null ?
                                bannerList.get(position).getLink() : "http://www.google.com"));
                context.startActivity(intent);
            }
        });

        // The placeholder is set first so a recycled row does not keep showing the earlier banner
        // while the download runs.
        banner.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
        new DownloadImageTask(banner).execute(bannerList.get(position).getFile());

        return listItem;
    }
}

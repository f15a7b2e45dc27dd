/*
 * Shows promotion cards in a RecyclerView, each with a live countdown to its end time. Binding
 * fills a card from its PromoDataHolder, starts the image download and adds the holder to
 * viewHoldersList. From construction on, a Timer thread posts to a Handler once a second, and the
 * Handler refreshes the countdown of every tracked holder. Tapping a card opens
 * TicketDetailActivity with that card's ticket, then notifies the optional listener. The owner
 * must call stopUpdateTimer, or the ticks never end.
 */
package am4.almeidajr.promotion;

import am4.almeidajr.R;
import am4.almeidajr.TicketDetailActivity;
import am4.almeidajr.model.Ticket;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainPromoRecyclerViewAdapter extends RecyclerView.Adapter<MainPromoRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so binding and getItemCount always read the caller's current
     * list.
     */
    private List<PromoDataHolder> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    /**
     * A no-argument Handler attaches to the Looper of the thread that builds the adapter. The
     * adapter must be created on the main thread for the countdown updates to run there.
     */
    private Handler handler = new Handler();
    private Timer timer;

    /**
     * Holds every distinct holder ever bound and never removes any, so off-screen holders keep
     * ticking too. All access is synchronized on the list itself.
     */
    ArrayList<MainPromoRecyclerViewAdapter.ViewHolder> viewHoldersList;

    public MainPromoRecyclerViewAdapter(Context context, List<PromoDataHolder> data) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.viewHoldersList = new ArrayList<>();

        startUpdateTimer();
    }

    /**
     * Ticks every 1000 ms after a one-second delay, until stopUpdateTimer. The Timer thread only
     * posts, so the views are touched only through the handler.
     */
    private void startUpdateTimer() {
        timer = new Timer();

        // With a delay and a period, Timer.schedule runs with fixed delay: each tick is timed from
        // the end of the previous one.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(updateRemainingTimeRunnable);
            }
        }, 1000, 1000);
    }

    /**
     * Ends the ticks for good; the owner calls it when it discards this adapter.
     */
    public void stopUpdateTimer() {
        // A cancelled Timer cannot be scheduled again, so this adapter will not tick after this
        // call.
        timer.cancel();
    }

    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (viewHoldersList) {
                for (MainPromoRecyclerViewAdapter.ViewHolder holder : viewHoldersList) {
                    holder.updateTimeRemaining();
                }
            }
        }
    };

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.main_card_view, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.updateTimeRemaining();

        holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
        // The download task is given this holder's ImageView and the item's image value. The
        // placeholder set just above stays visible until the task replaces it.
        DownloadImageTask downloadImageTask = new DownloadImageTask(holder.image);
        downloadImageTask.execute(mData.get(position).getImage());


        holder.image.setBackgroundColor(Color.WHITE);

        holder.loja.setText(mData.get(position).getNmEstab());

        // getUn is compared after unboxing, so it must not be null.
        if (mData.get(position).getUn()>0) {
            holder.un.setText(mData.get(position).getUn().toString());
        } else {
            // When the unit count is zero or less, the view is cleared and its margins are removed
            // so the empty field leaves no gap.
            holder.un.setText("");
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)holder.un.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            holder.un.setLayoutParams(p);
        }

        holder.unDesc.setText(mData.get(position).getUnDesc());

        holder.nmProd.setText(mData.get(position).getNmProd());

        holder.priceDescBefore.setText(mData.get(position).getPriceDescBefore());
        holder.priceBefore.setText(mData.get(position).getPriceBefore());
        // The flag is ORed into the existing paint flags, so the old price is always struck
        // through and any other flags are kept.
        holder.priceBefore.setPaintFlags(holder.priceBefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        holder.priceDescAfter.setText(mData.get(position).getPriceDescAfter());
        holder.priceAfter.setText(mData.get(position).getPriceAfter());
        // The same per-item color is used for the new price text and for the card background.
        holder.priceAfter.setTextColor(mData.get(position).getCardViewColor());

        holder.cardView.setCardBackgroundColor(mData.get(position).getCardViewColor());

        // The ticket is stored here so a later tap can pass it to TicketDetailActivity.
        holder.setTicket(mData.get(position).getTicket());

        holder.setData(mData.get(position));
        // The data is set again inside the lock so the timer thread sees it together with the
        // holder's registration.
        synchronized (viewHoldersList) {
            holder.setData(mData.get(position));
            // recycled holders are already tracked
            if (!viewHoldersList.contains(holder)) {
                viewHoldersList.add(holder);
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView time;
        ImageView image;
        TextView un;
        TextView unDesc;
        TextView priceDescBefore;
        TextView priceBefore;
        TextView priceDescAfter;
        TextView priceAfter;
        TextView loja;
        TextView nmProd;
        CardView cardView;
        PromoDataHolder data;
        Ticket ticket;

        /**
         * The whole row is its own click target, so a tap anywhere on the card reaches onClick.
         */
        ViewHolder(View itemView) {
            super(itemView);

            time = itemView.findViewById(R.id.cardview_time);
            image = itemView.findViewById(R.id.cardview_image);
            loja = itemView.findViewById(R.id.cardview_loja);
            un = itemView.findViewById(R.id.cardview_un);
            unDesc = itemView.findViewById(R.id.cardview_un_desc);
            nmProd = itemView.findViewById(R.id.cardview_nm_estab);
            priceDescBefore = itemView.findViewById(R.id.cardview_price_desc_before);
            priceBefore = itemView.findViewById(R.id.cardview_price_before);
            priceDescAfter = itemView.findViewById(R.id.cardview_price_desc_after);
            priceAfter = itemView.findViewById(R.id.cardview_price_after);
            cardView = itemView.findViewById(R.id.main_card_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The detail screen opens first. The listener then gets the adapter position, which
            // can be RecyclerView.NO_POSITION if the item has just been removed.
            showPromo();
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        private void showPromo() {
            Intent intent = new Intent(MainPromoRecyclerViewAdapter.this.context, TicketDetailActivity.class);
            intent.putExtra("ticket", this.ticket);
            // Constants.IS_TICKET goes in the "istickets" extra next to the ticket.
            intent.putExtra("istickets", Constants.IS_TICKET);
            MainPromoRecyclerViewAdapter.this.context.startActivity(intent);
        }


        public void setData(PromoDataHolder data) {
            this.data = data;
        }

        public void setTicket(Ticket ticket) {
            this.ticket = ticket;
        }

        /**
         * The trailing Z marks UTC, so the time is read in UTC. Returns null if the text does not
         * parse.
         */
        private Date convertToDate(String strDate) {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between callers.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(strDate);
            }catch (ParseException e) {
                Log.e("DATEFORMAT", "Erro ao converter a data");
            }

            return null;
        }


        public void updateTimeRemaining() {
            // A holder bound with no data yet is left as it is.
            if (data != null) {
                try {
                    // When parsing fails, endDate is null and now.after throws a
                    // NullPointerException. The catch below handles it, and the old text stays.
                    Date endDate = convertToDate(data.getTime());
                    Date now = new Date();

                    // Any time past the end shows "Esgotado". At exactly the end time the text
                    // reads zero seconds instead.
                    if (now.after(endDate)) {
                        time.setText("Esgotado");
                        return;
                    }
                    long remainingMillis = endDate.getTime() - now.getTime();

                    // The milliseconds are split into days, hours, minutes and seconds by dividing
                    // and taking off each part. For example, 90,061,000 ms is 1 day (86,400,000),
                    // leaving 3,661,000, which is 1 hour, then 1 minute, then 1 second.
                    long days = remainingMillis / (24 * 60 * 60 * 1000);
                    remainingMillis = remainingMillis - (days * (24 * 60 * 60 * 1000));

                    long hours = remainingMillis / (60 * 60 * 1000);
                    remainingMillis = remainingMillis - (hours * (60 * 60 * 1000));

                    long minutes = remainingMillis / (60 * 1000);
                    remainingMillis = remainingMillis - (minutes * (60 * 1000));

                    long seconds = remainingMillis / 1000;

                    StringBuilder builder = new StringBuilder();

                    String template = String.format("Termina em ");
                    builder.append(template);

                    // Days, hours and minutes are left out when zero and padded with spaces to two
                    // digits. Seconds always appear, padded with zeros, so 2 h 0 m 5 s shows hours
                    // and "05s" with no minutes.
                    if (days>0) {
                        template = String.format("%2dd", days);
                        builder.append(template);
                    }

                    if (hours>0) {

                        template = String.format("%2dh", hours);
                        builder.append(" " + template);
                    }
                    if (minutes>0) {
                        template = String.format("%2dm", minutes);
                        builder.append(" " + template);
                    }
                    template = String.format("%02ds", seconds);
                    builder.append(" " + template);

                    time.setText(builder.toString());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    // convenience method for getting data at click position
    public PromoDataHolder getItem(int id) {
        // Indexes mData directly, so an id outside the list throws IndexOutOfBoundsException.
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // The listener is optional, since onClick checks it for null. Passing null turns the
        // callback off, but the detail screen still opens.
        this.mClickListener = itemClickListener;
    }

    // callback for click events on a row
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}

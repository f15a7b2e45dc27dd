/*
 * Shows tickets in a RecyclerView: store, description, original and promotional price, remaining
 * amount, store logo and a per-second countdown to the promotion deadline. The constructor starts
 * a Timer that, every second, posts a runnable through a Handler. The runnable refreshes the
 * countdown on every holder recorded in viewHoldersList. Holders are recorded by the payload
 * overload of onBindViewHolder after its super call has run the plain overload, which fills the
 * other fields. The global Constants.IS_TICKET chooses the row layout and turns amount color
 * coding on or off. The timer runs until stopUpdateTimer is called.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.TicketDetailActivity;
import am4.almeidajr.model.Ticket;
import am4.almeidajr.util.ComponentColorUtils;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.VolleyConnection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.ViewHolder> implements OnTaskCompleted {

    private static final String TAG = TicketAdapter.class.getSimpleName();

    private Context context;
    private List<Ticket> contentList;
    private FragmentActivity mActivity;
    private VolleyConnection connection;

    /**
     * Shared by the bind path and the tick runnable; both touch it only while holding its monitor.
     */
    ArrayList<TicketAdapter.ViewHolder> viewHoldersList;
    /**
     * A no-arg Handler uses the looper of the thread that builds the adapter, so ticks run on that
     * thread.
     */
    private Handler handler = new Handler();
    private Timer timer;
    /**
     * The Timer runs on its own background thread, so it only posts this runnable; the views are
     * updated on the handler's thread.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (viewHoldersList) {
                for (TicketAdapter.ViewHolder holder: viewHoldersList) {
                    holder.updateTimeRemaining();
                }
            }
        }
    };

    /**
     * When true and the value view exists, that view is hidden and no color coding is applied.
     */
    private boolean hideAmount;

    /**
     * Boxed so that null means the three-argument constructor was used; a click then falls back to
     * Constants.IS_TICKET.
     */
    private Boolean isTicket;

    /**
     * Both VolleyConnection callbacks have empty bodies, so any response delivered here is
     * ignored.
     */
    @Override
    public void processFinish(JSONArray output, String tag) {

    }

    @Override
    public void processFinish(JSONObject output, String tag) {

    }

    public TicketAdapter(Context context, List<Ticket> contentList, FragmentActivity activity) {
        this.context = context;
        this.contentList = contentList;
        this.mActivity = activity;
        connection = new VolleyConnection(context);
        connection.delegate = this;
        viewHoldersList = new ArrayList<>();
        // The timer starts at construction, before any holder is recorded; early ticks simply find
        // an empty list.
        startUpdateTimer();
    }

    public TicketAdapter(Context context, List<Ticket> contentList, FragmentActivity activity, boolean hideAmount, boolean isTicket) {
        // Delegating first means the timer is already running when these two fields are set.
        this(context, contentList, activity);
        this.hideAmount = hideAmount;
        this.isTicket = isTicket;
    }

    private void startUpdateTimer() {
        timer = new Timer();
        // The first tick comes after 1000 ms, then one every 1000 ms.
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
        timer.cancel();
    }

    /**
     * Caches the row's view lookups. findViewById returns null for ids the inflated layout lacks,
     * which the bind code checks on several of these fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final View content;
        final TextView storeName;
        final TextView ticketDesc;
        final TextView ticketAmount;
        final TextView ticketDeadLine;
        final ImageView ticketStoreLogo;
        final View contentValue;
        final TextView ticketMessage;
        final View contentAlpha;

        final TextView ticketValueDe;
        final TextView ticketValuePor;
        final TextView ticketLabelPor;

        /**
         * Set by setData; the countdown reads its deadline on every tick.
         */
        Ticket ticket;

        ViewHolder(View view) {
            super(view);
            this.content = view;
            storeName = view.findViewById(R.id.tv_store);
            ticketDesc = view.findViewById(R.id.tv_description);
            ticketAmount = view.findViewById(R.id.tv_amount);
            ticketDeadLine = view.findViewById(R.id.tv_time);
            ticketStoreLogo = view.findViewById(R.id.image_logo);
            contentValue = view.findViewById(R.id.view_value);
            ticketMessage = view.findViewById(R.id.tv_msg);
            contentAlpha = view.findViewById(R.id.view_alpha);

            ticketValueDe = view.findViewById(R.id.tv_label_de);
            ticketValuePor = view.findViewById(R.id.tv_label_por);

            ticketLabelPor = view.findViewById(R.id.label_3);
        }

        public void setData(Ticket ticket) {
            this.ticket = ticket;
        }

        /**
         * The 'Z' marks UTC, so the text is read in UTC. Returns null if parsing fails.
         */
        private Date convertToDate(String dateString) {
            // A new formatter on each call means no SimpleDateFormat instance is shared between
            // calls.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = sdf.parse(dateString);
            } catch (ParseException e) {
                Log.e("DATEFORMAT", "Erro ao converter a data");
                return null;
            }
            return date;
        }

        /**
         * If parsing fails, the deadline is null and now.after(null) throws a
         * NullPointerException. The catch below absorbs it, so the label keeps its previous text.
         */
        public void updateTimeRemaining() {
            try {
                Date deadline = convertToDate(ticket.getPromotion_deadline());
                Date now = new Date();
                // Once the deadline has passed, the label shows "Esgotado" and no countdown is
                // built.
                if (now.after(deadline)) {
                    ticketDeadLine.setText("Esgotado");
                    return;
                }

                // separa a diferença em dias, horas, minutos e segundos
                long diff = deadline.getTime() - now.getTime();
                // Example: a difference of 90,061,000 ms gives 1 day, leaving 3,661,000; that
                // gives 1 hour, leaving 61,000; that gives 1 minute and 1 second.
                long days = diff / (24  * 60 * 60 * 1000);
                diff = diff - (days * (24  * 60 * 60 * 1000));
                long hoursRemaining = diff / (60 * 60 * 1000);
                diff = diff - (hoursRemaining * (60 * 60 * 1000));
                long minutesRemaining = diff / (60 * 1000);
                long secondsRemaining = (diff - (minutesRemaining * (60 * 1000))) / 1000;

                StringBuilder sb = new StringBuilder();
                // Zero days, hours or minutes are left out, and %2d pads to width 2. The example
                // above becomes " 1d  1h  1m 01s", while 59 seconds alone becomes " 59s".
                if (days > 0) {
                    sb.append(String.format("%2dd", days));
                }
                if (hoursRemaining > 0) {
                    sb.append(" " + String.format("%2dh", hoursRemaining));
                }
                if (minutesRemaining > 0) {
                    sb.append(" " + String.format("%2dm", minutesRemaining));
                }
                // Seconds are always shown, zero-padded to two digits.
                sb.append(" " + String.format("%02ds", secondsRemaining));

                ticketDeadLine.setText(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public TicketAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view;
        // The layout follows the global flag at creation time rather than viewType. Holders that
        // already exist keep their layout if the flag changes later.
        if (!Constants.IS_TICKET) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_my_ticket, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_ticket, parent, false);
        }

        return new TicketAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView's default payload overload calls the two-argument overload, so the row is
        // filled before the holder is recorded for countdown ticks.
        super.onBindViewHolder(holder, position, payloads);

        final Ticket ticket = contentList.get(position);
        synchronized (viewHoldersList) {
            holder.setData(ticket);
            viewHoldersList.add(holder);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Ticket ticket = contentList.get(position);

        // A line break goes before the first "R$" unless the name starts with it. For example,
        // "Camisa R$ 50" becomes "Camisa \nR$ 50".
        StringBuilder sbTitle = new StringBuilder(ticket.getPromotion_name());
        int offset = ticket.getPromotion_name().indexOf("R$");
        if (offset > 0 && offset < ticket.getPromotion_name().length()) {
            sbTitle.insert(offset, "\n");
        }

        holder.ticketDesc.setText(sbTitle);
        holder.storeName.setText(ticket.getStore_name());
        holder.ticketValueDe.setText(ticket.getOriginalPrice());

        // A promotional price wins over a percentage, and the label matches: "Por:" for a price,
        // "Com:" for a percentage.
        holder.ticketValuePor.setText(ticket.getPromotionPrice() != null ? ticket.getPromotionPrice() : ticket.getPromotionPercentage());
        holder.ticketLabelPor.setText(ticket.getPromotionPrice() != null ? "Por:" : "Com:");

        // sem preço nem percentual, o rótulo fica vazio
        if (ticket.getPromotionPercentage() == null && ticket.getPromotionPrice() == null) {
            holder.ticketLabelPor.setText("");
        }

        // mostrar a quantidade de tickets
        if (ticket.getPromotion_amount() != null && holder.ticketAmount != null) {
            holder.ticketAmount.setText(ticket.getPromotion_amount().toString());
        }

        // setando mensagem, quando o ticket chegar a quantidade esgotado
        if (ticket.getPromotion_amount() != null) {
            if (holder.ticketMessage != null) {
                // An amount of exactly 0 shows the sold-out message and the overlay; any other
                // amount hides both.
                holder.ticketMessage.setVisibility(ticket.getPromotion_amount() == 0 ? View.VISIBLE : View.GONE);
            }
            if (holder.contentAlpha != null) {
                holder.contentAlpha.setVisibility(ticket.getPromotion_amount() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        // risca o valor original
        holder.ticketValueDe.setPaintFlags(holder.ticketValueDe.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // setando o botão para abrir a tela de detalhes do ticket, quando clicado
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), TicketDetailActivity.class);
                intent.putExtra("ticket", ticket);
                // An explicit constructor argument takes precedence over the global flag.
                if (isTicket != null) {
                    intent.putExtra("istickets", isTicket);
                } else {
                    intent.putExtra("istickets", Constants.IS_TICKET);
                }
                view.getContext().startActivity(intent);
            }
        });

        // setando "placeholder" como imagem padrão
        String imageLogoURL = ticket.getStore_logo();
        // A null or blank URL skips the download and shows the placeholder; a download still
        // running for the row's earlier ticket is dropped.
        if (imageLogoURL != null && !imageLogoURL.trim().equalsIgnoreCase("")) {
            holder.ticketStoreLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
            // carregando a imagem da internet de forma assincrona
            new DownloadImageTask(holder.ticketStoreLogo).execute(imageLogoURL);
        } else {
            holder.ticketStoreLogo.setTag(null);
            holder.ticketStoreLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
        }

        // If hideAmount is set but the layout has no value view, the code falls through to color
        // coding.
        if (hideAmount && holder.contentValue != null) {
            holder.contentValue.setVisibility(View.GONE);
        } else {
            // setando a cor dos ticket de acordo com a quantidade
            validateColorAmount(ticket, holder.contentValue);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return contentList != null ? contentList.size() : 0;
    }

    /**
     * Copying into a new list means the adapter no longer shares the caller's list. Passing null
     * throws from addAll.
     */
    public void setFilter(List<Ticket> updateList) {
        contentList = new ArrayList<Ticket>();
        contentList.addAll(updateList);
        notifyDataSetChanged();
    }

    /**
     * Does nothing unless Constants.IS_TICKET is true. Otherwise it shows the value view and
     * colors it by amount: 3 or less is red, 4 to 9 orange, 10 or more green. For example, 3 gives
     * red, 4 orange, 10 green. A null amount leaves the color unchanged.
     */
    private void validateColorAmount(Ticket ticket, View ticketValue) {
        if (!Constants.IS_TICKET) {
            return;
        } else {
            if (ticketValue != null) {
                ticketValue.setVisibility(View.VISIBLE);
            }
        }

        if (ticket.getPromotion_amount() != null) {
            // quando ticket tiver menos de 4, colocará a cor vermelha
            if (ticket.getPromotion_amount() < 4) {
                ComponentColorUtils.changeColor(R.color.ticket_red, ticketValue);

                // quando ticket tiver entre 4 e 9, colocará a cor laranja
            } else if (ticket.getPromotion_amount() > 3 && ticket.getPromotion_amount() < 10) {
                ComponentColorUtils.changeColor(R.color.ticket_orange, ticketValue);

                // quando ticket tiver 10 ou mais colocará a cor verde
            } else {
                ComponentColorUtils.changeColor(R.color.ticket_green, ticketValue);
            }
        }

    }

    /**
     * Text views get a text color and image views a SRC_IN tint, so the drawable keeps its shape
     * in the new color. Any other view gets the color as its background.
     */
    private void changeComponentColor(int color, View ... views) {
        for (View view: views) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(view.getResources().getColor(color));

            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(view.getResources().getColor(color), PorterDuff.Mode.SRC_IN);

            } else {
                view.setBackgroundColor(view.getResources().getColor(color));
            }
        }
    }
}

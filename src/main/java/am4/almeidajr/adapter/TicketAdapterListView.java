/*
 * Fills ListView rows with tickets: description, remaining amount, sold-out state and a store logo
 * loaded in the background. Tapping a row opens TicketDetailActivity. Rows are reused through
 * convertView, and every visible field is looked up and rewritten on each getView call.
 * Constants.IS_TICKET chooses the layout when a row is first inflated and is also the flag passed
 * to the detail screen.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketAdapterListView extends BaseAdapter implements OnTaskCompleted {

    private static final String TAG = TicketAdapterListView.class.getSimpleName();

    private Context context;
    private List<Ticket> contentList;
    private LayoutInflater layoutInflater;
    private FragmentActivity activity;
    /**
     * Created with this adapter as its delegate, but both callbacks above have empty bodies.
     */
    private VolleyConnection connection;

    @Override
    public void processFinish(JSONArray output, String tag) {

    }

    @Override
    public void processFinish(JSONObject output, String tag) {

    }

    public TicketAdapterListView(Context context, List<Ticket> contentList, FragmentActivity activity) {
        this.context = context;
        this.contentList = contentList;
        this.activity = activity;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        connection = new VolleyConnection(context);
        connection.delegate = this;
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
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The layout is chosen only when a fresh row is inflated; a recycled row keeps the
            // layout it was created with, even if the flag has changed since.
            if (!Constants.IS_TICKET) {
                convertView = layoutInflater.inflate(R.layout.item_list_my_ticket, parent,false);
            } else {
                convertView = layoutInflater.inflate(R.layout.item_list_ticket, parent,false);
            }
        }

        // There is no holder, so lookups repeat on each call. Ids the layout lacks come back null,
        // which is why the message and overlay views are null-checked.
        final TextView ticketDesc = convertView.findViewById(R.id.tv_description);
        final TextView ticketAmount = convertView.findViewById(R.id.tv_amount);
        final TextView ticketDeadLine = convertView.findViewById(R.id.tv_time);
        final ImageView ticketStoreLogo = convertView.findViewById(R.id.image_logo);
        final View contentValue = convertView.findViewById(R.id.view_value);
        final TextView ticketMessage = convertView.findViewById(R.id.tv_msg);
        final View contentAlpha = convertView.findViewById(R.id.view_alpha);

        final Ticket ticket = contentList.get(position);

        ticketDesc.setText(ticket.getPromotion_name());

        // mostrar a quantidade de tickets
        if (ticket.getPromotion_amount() != null) {
            ticketAmount.setText(ticket.getPromotion_amount().toString());
        }

        // setando mensagem, quando o ticket chegar a quantidade esgotado
        if (ticket.getPromotion_amount() != null) {
            if (ticketMessage != null) {
                // An amount of exactly 0 shows the sold-out message and the overlay; any other
                // amount hides both.
                ticketMessage.setVisibility(ticket.getPromotion_amount() == 0 ? View.VISIBLE : View.GONE);
            }

            if (contentAlpha != null) {
                contentAlpha.setVisibility(ticket.getPromotion_amount() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        // setando o botão para abrir a tela de detalhes do ticket, quando clicado
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), TicketDetailActivity.class);
                intent.putExtra("ticket", ticket);
                // Unlike TicketAdapter, there is no per-adapter override here: the global flag is
                // always passed.
                intent.putExtra("istickets", Constants.IS_TICKET);
                view.getContext().startActivity(intent);
            }
        });

        // setando "placeholder" como imagem padrão
        ticketStoreLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
        // carregando a imagem da internet de forma assincrona
        new DownloadImageTask(ticketStoreLogo).execute(ticket.getStore_logo());

        // The deadline view is looked up above but never given text here.
        return convertView;
    }

    /**
     * Shows the value view only when Constants.IS_TICKET is true. Otherwise it paints the
     * description and logo black. In ticket mode it colors the description, logo and value view by
     * amount: 3 or less red, 4 to 9 orange, 10 or more green. A null amount leaves the colors
     * unchanged.
     */
    private void validateColorAmount(Ticket ticket, TextView ticketDesc, ImageView ticketStoreLogo, View ticketValue) {
        if (!Constants.IS_TICKET) {
            ticketValue.setVisibility(View.GONE);
        } else {
            ticketValue.setVisibility(View.VISIBLE);
        }

        if (!Constants.IS_TICKET) {
            ComponentColorUtils.changeColor(R.color.ticket_black, ticketDesc, ticketStoreLogo);
        } else {
            if (ticket.getPromotion_amount() != null) {
                // quando ticket tiver menos de 4, colocará a cor vermelha
                if (ticket.getPromotion_amount() < 4) {
                    ComponentColorUtils.changeColor(R.color.ticket_red, ticketDesc, ticketStoreLogo, ticketValue);

                // quando ticket tiver entre 4 e 9, colocará a cor laranja
                } else if (ticket.getPromotion_amount() > 3 && ticket.getPromotion_amount() < 10) {
                    ComponentColorUtils.changeColor(R.color.ticket_orange, ticketDesc, ticketStoreLogo, ticketValue);

                // quando ticket tiver 10 ou mais colocará a cor verde
                } else {
                    ComponentColorUtils.changeColor(R.color.ticket_green, ticketDesc, ticketStoreLogo, ticketValue);
                }
            }
        }

    }
}

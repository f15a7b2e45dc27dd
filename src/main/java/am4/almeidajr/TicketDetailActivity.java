package am4.almeidajr;

import am4.almeidajr.model.Ticket;
import am4.almeidajr.util.DownloadImageTask;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Detail of one promotion coupon, handed over as "ticket". "istickets" tells whether it comes from
 * the promotions list (true: the coupons left are shown) or from the user's own coupons (false).
 */
public class TicketDetailActivity extends Activity {

    private static final String TAG = TicketDetailActivity.class.getSimpleName();

    private Ticket ticket;
    private boolean isTickets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        ticket = (Ticket) getIntent().getSerializableExtra("ticket");
        isTickets = getIntent().getBooleanExtra("istickets", true);

        // Nothing to show without a coupon
        if (ticket == null) {
            Log.e(TAG, "no ticket in the intent");
            finish();
            return;
        }

        buildScreen();
    }

    private void buildScreen() {
        ImageView banner = findViewById(R.id.img_ticket_banner);
        banner.setImageDrawable(getResources().getDrawable(R.drawable.ic_placeholder));
        new DownloadImageTask(banner).execute(ticket.getPromotion_banner());

        ImageView storeLogo = findViewById(R.id.img_ticket_store_logo);
        storeLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_placeholder));
        new DownloadImageTask(storeLogo).execute(ticket.getStore_logo());

        ((TextView) findViewById(R.id.txt_ticket_store_name)).setText(ticket.getStore_name());
        ((TextView) findViewById(R.id.txt_ticket_name)).setText(ticket.getPromotion_name());

        // risca o valor original
        TextView priceBefore = findViewById(R.id.txt_ticket_price_before);
        priceBefore.setText(ticket.getOriginalPrice());
        priceBefore.setPaintFlags(priceBefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // A blank promotion price means the discount is given as a percentage ("Com:"), as on the
        // cards; with neither the label stays empty.
        TextView labelAfter = findViewById(R.id.txt_ticket_label_after);
        TextView priceAfter = findViewById(R.id.txt_ticket_price_after);
        if (ticket.getPromotionPrice() != null && !ticket.getPromotionPrice().trim().equals("")) {
            labelAfter.setText("Por:");
            priceAfter.setText(ticket.getPromotionPrice());
        } else if (ticket.getPromotionPercentage() != null) {
            labelAfter.setText("Com:");
            priceAfter.setText(ticket.getPromotionPercentage());
        } else {
            labelAfter.setText("");
            priceAfter.setText("");
        }

        // mostrar a quantidade de tickets, só na lista de promoções
        TextView amount = findViewById(R.id.txt_ticket_amount);
        if (isTickets && ticket.getPromotion_amount() != null) {
            int un = ticket.getPromotion_amount();
            if (un < 1) {
                amount.setText("Esgotado");
            } else if (un > 1) {
                amount.setText(un + " Cupons");
            } else {
                amount.setText(un + " Cupom");
            }
            amount.setVisibility(View.VISIBLE);
        } else {
            amount.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.txt_ticket_deadline)).setText(deadlineText(ticket.getPromotion_deadline()));
    }

    /**
     * The deadline comes as "yyyy-MM-dd'T'HH:mm:ss'Z'", in UTC as the cards' countdown reads it,
     * and is shown in the device's zone. An unreadable date shows nothing.
     */
    private String deadlineText(String deadline) {
        if (deadline == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatExhibit = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm");
        try {
            Date endDate = dateFormat.parse(deadline);
            if (new Date().after(endDate)) {
                return "Esgotado";
            }
            return "Válido até " + dateFormatExhibit.format(endDate);
        } catch (ParseException e) {
            Log.e(TAG, "Erro ao converter a data");
        }
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Binds promotion cards whose deadline is formatted as the server sends it, a UTC time with a
 * literal Z, while the JVM default zone is set to America/Sao_Paulo, and reads the countdown text
 * they show. The before and after methods swap the default zone and restore it, so no other test
 * runs in the shifted zone. countdown builds a MainPromoRecyclerViewAdapter card and forces one
 * update of its text; the coupon test binds a TicketAdapter row and waits for its own timer
 * instead.
 */
package am4.almeidajr.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.R;
import am4.almeidajr.adapter.TicketAdapter;
import am4.almeidajr.model.Ticket;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cards' countdown to the deadline, which the server gives in UTC ("…Z"), on a device three hours behind. */
@RunWith(RobolectricTestRunner.class)
public class PromoCountdownTest {

    /**
     * The JVM default zone, kept so restoreZone can put it back.
     */
    private TimeZone deviceZone;

    @Before
    public void deviceInBrazil() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void countsDownToTheUtcDeadline() {
        // (25 × 60 + 1) minutes × 60 000 ms = 90 060 000 ms, that is 1 day, 1 hour and 1 minute,
        // plus 30 000 ms for 30 seconds.
        long inOneDayOneHourOneMinute = ((24 + 1) * 60 + 1) * 60_000L + 30_000L;
        String shown = countdown(new Date(System.currentTimeMillis() + inOneDayOneHourOneMinute));
        // 29 or 30 seconds, since the clock may cross a second between building the deadline and
        // reading the text; a zone error would show up as a three-hour gap.
        assertTrue(shown, shown.matches("Termina em  1d  1h  1m (29|30)s"));
    }

    @Test
    public void underAMinuteShowsSecondsOnly() {
        // 9.5 s ahead reads as 09 or 08, leaving room for the half second and the time the test
        // takes.
        String shown = countdown(new Date(System.currentTimeMillis() + 9_500L));
        assertTrue(shown, shown.matches("Termina em  0[89]s"));
    }

    @Test
    public void pastDeadlineShowsEsgotado() {
        // A deadline one minute past gives no countdown at all.
        assertEquals("Esgotado", countdown(new Date(System.currentTimeMillis() - 60_000L)));
    }

    @Test
    public void couponRowCountsDownToTheUtcDeadline() throws Exception {
        // The literal 'Z' only prints a letter; setTimeZone to UTC is what makes the digits UTC
        // instead of São Paulo time.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        long inOneDayOneHourOneMinute = ((24 + 1) * 60 + 1) * 60_000L + 30_000L;
        Ticket coupon = new Gson().fromJson("{\"promotion_name\":\"Combo burger\",\"promotion_amount\":3,\"promotion_deadline\":\""
                + server.format(new Date(System.currentTimeMillis() + inOneDayOneHourOneMinute)) + "\"}", Ticket.class);
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView.Adapter adapter = new TicketAdapter(context, Collections.singletonList(coupon), null);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context), 0);
        // Binding starts the adapter's timer, which fills tv_time on a later tick, not during the
        // bind.
        adapter.bindViewHolder(holder, 0);
        // the adapter's timer ticks each second
        TextView time = holder.itemView.findViewById(R.id.tv_time);
        // Up to 60 rounds of 50 ms, about 3 seconds, each running what the timer posted to the
        // main looper.
        for (int i = 0; i < 60 && time.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the day, hour and minute parts are compared, since the seconds move while the test
        // waits.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith(" 1d  1h  1m "));
    }

    /** The card of a promotion ending at the instant, as bound by the adapter: its countdown text. */
    private static String countdown(Date deadline) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        PromoDataHolder data = new PromoDataHolder();
        // The deadline goes in as the same UTC string the server would send.
        data.setTime(server.format(deadline));
        data.setUn(5);
        List<PromoDataHolder> list = new ArrayList<>();
        list.add(data);

        Context context = RuntimeEnvironment.getApplication();
        MainPromoRecyclerViewAdapter adapter = new MainPromoRecyclerViewAdapter(context, list);
        MainPromoRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // Called directly so the text is computed now instead of at the holder's next tick.
        holder.updateTimeRemaining();
        return holder.time.getText().toString();
    }
}

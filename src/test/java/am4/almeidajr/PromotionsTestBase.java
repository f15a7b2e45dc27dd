package am4.almeidajr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** From the home screen: the segment tiles, a tap on one, the promotions screen HomeActivity then opens. */
public abstract class PromotionsTestBase extends SignedUpTestBase {

    /** The seed's customer who holds coupons 5001 and 5004 of mall 1, stored as the app stores a user. */
    protected User storeCouponHolder() throws Exception {
        User user = new Gson().fromJson(request("GET", "/api/customer/", null, "demo-token-maria"), User.class);
        new DataManager(RuntimeEnvironment.getApplication()).insertUser(user);
        return user;
    }

    /** Taps the home screen's tile of the segment; the started promotions screen, set up. */
    protected HomeActivity openSegment(HomeActivity home, String segment) throws Exception {
        RecyclerView tiles = home.findViewById(R.id.lv_segments);
        assertTrue(settle(() -> row(tiles, segment) != null));
        row(tiles, segment).performClick();
        Intent promo = started(home, HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, promo).setup().get();
    }

    /** The list's row that shows the text, or null. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The promotion card under the view that shows the text, or null. */
    protected static View card(View view, String text) {
        if (view.getId() == R.id.main_card_view) {
            return texts(view).contains(text) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown by the view and its descendants. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static String text(View row, int id) {
        TextView view = row.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}

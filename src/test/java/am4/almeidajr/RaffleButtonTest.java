/*
 * Checks that the Moda segment's promotions screen styles its raffle button from the server's
 * button info, meaning its text, text colour and background colour, and that tapping the raffle
 * entry starts a VIEW intent for the address stored in the realtime database.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The raffle button of the promotions screen: look from the server's button info, target from the realtime database. */
@RunWith(RobolectricTestRunner.class)
public class RaffleButtonTest extends PromotionsTestBase {

    @Test
    public void raffleButtonTakesServerLookAndDatabaseTarget() throws Exception {
        signUp("ana.sorteio@example.com", 1);
        HomeActivity promo = openSegment(startApp(), "Moda");
        TextView button = promo.findViewById(R.id.botton_sorteio_promo);
        // The label arrives asynchronously, so settle waits for it; the colour checks below are
        // only meaningful once the text is set.
        assertTrue(settle(() -> button.getText().toString().equals("Participe do sorteio")));
        assertEquals(Color.parseColor("#FFFFFF"), button.getCurrentTextColor());
        // The background must be a GradientDrawable for this cast to succeed; its single fill
        // colour is read through the default state.
        assertEquals(Color.parseColor("#E91E63"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());

        promo.findViewById(R.id.btn_sorteio_natal).performClick();
        // getNextStartedActivity returns the intent the click recorded; no browser is actually
        // opened.
        Intent target = shadowOf(promo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("https://sorteio.mall-one.example/natal", target.getDataString());
    }
}

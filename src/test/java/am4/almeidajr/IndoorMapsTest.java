/*
 * Walks from the cinema section to a movie, from its map button to the floor maps screen, then
 * through the floor picker and the tap that hands the map to an image viewer. Robolectric only
 * records started activities, so each next screen is built by hand from the intent its predecessor
 * started. The second test stops the replacement first and checks that the screen then ignores
 * both taps.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.internals.InternalActivityCine;
import am4.almeidajr.internals.InternalActivityIndoorsMap;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The floor maps, opened from a movie's map button: the first floor's map, another floor picked, the viewer. */
@RunWith(RobolectricTestRunner.class)
public class IndoorMapsTest extends SignedUpTestBase {

    @Test
    public void showsFloorMapsAndOpensTheImage() throws Exception {
        signUp("ana.maps@example.com", 1);
        HomeActivity home = startApp();
        // Position 3 opens the cinema section, whose grid is awaited before use.
        home.onNavigationDrawerItemSelected(3);
        assertTrue(settle(() -> home.findViewById(R.id.grid_cine) != null));
        GridView grid = home.findViewById(R.id.grid_cine);
        assertTrue(settle(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
        shadowOf(grid).performItemClick(0);
        InternalActivityCine cine = Robolectric.buildActivity(InternalActivityCine.class,
                started(home, InternalActivityCine.class)).setup().get();
        TextView name = cine.findViewById(R.id.txt_movie_name);
        // The movie's name shows once its details have loaded, and only then is the map button
        // pressed.
        assertTrue(settle(() -> name.getText().length() > 0));
        cine.findViewById(R.id.btn_view_map).performClick();

        InternalActivityIndoorsMap maps = Robolectric.buildActivity(InternalActivityIndoorsMap.class,
                started(cine, InternalActivityIndoorsMap.class)).setup().get();
        ImageView map = maps.findViewById(R.id.map_content);
        assertTrue(settle(() -> map.getDrawable() instanceof BitmapDrawable));

        EditText floor = maps.findViewById(R.id.edt_filter);
        floor.performClick();
        ListView floors = ShadowDialog.getLatestDialog().findViewById(R.id.list_item);
        // The picker dialog lists two floors; choosing the second writes Piso L2 into the filter
        // field.
        assertEquals(2, floors.getAdapter().getCount());
        shadowOf(floors).performItemClick(1);
        assertEquals("Piso L2", floor.getText().toString());

        // The device's media store takes the picture at its first new row.
        Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Bytes the app writes to that content URI land in picture, so a non-empty stream at the
        // end shows the map image was saved before the viewer was opened.
        shadowOf(maps.getContentResolver()).registerOutputStream(stored, picture);
        map.performClick();
        Intent viewer = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // The viewer is pointed at the same media store row the picture was written to.
        assertEquals(stored, viewer.getData());
        assertTrue(picture.size() > 0);
    }

    /** The floors request failed (server down): tapping the floor field or the empty map does nothing. */
    @Test
    public void withoutFloorsTheFloorAndMapTapsDoNothing() throws Exception {
        Intent intent = new Intent().putExtra("extras", signUp("ana.mapas.falha@example.com", 1).getShopping());
        // Stopped after signUp but before the screen starts, so its floors request fails.
        mallApi.stop();
        InternalActivityIndoorsMap maps = Robolectric.buildActivity(InternalActivityIndoorsMap.class, intent).setup().get();
        assertTrue(settle(StoresTest::loaded));
        maps.findViewById(R.id.edt_filter).performClick();
        maps.findViewById(R.id.map_content).performClick();
        // Neither tap may start an activity.
        assertNull(shadowOf(maps).getNextStartedActivity());
    }
}

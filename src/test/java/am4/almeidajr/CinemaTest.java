/*
 * Robolectric tests for the cinema. The first test opens drawer position 3, waits for three movies
 * and two banners, follows a banner, and opens the first movie in InternalActivityCine. From there
 * it follows the ticket page, the trailer, the share and the send-to-friend intents. The second
 * test shows that the ticket page finishes without loading when its URL extra is empty. The third
 * test reuses one grid cell for two movies and checks that only the second movie's badges show.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.adapter.CineAdapter;
import am4.almeidajr.fragment.CineFragment;
import am4.almeidajr.internals.InternalActivityCine;
import am4.almeidajr.internals.InternalActivityCineTicket;
import am4.almeidajr.internals.InternalActivityMovie;
import am4.almeidajr.model.Movie;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drawer position 3: the movie grid and the cinema banners; a movie's screen with today's sessions,
 * the ticket page, the trailer and the share.
 */
@RunWith(RobolectricTestRunner.class)
public class CinemaTest extends SignedUpTestBase {

    @Test
    public void showsMoviesAndOpensMovieWithTicketAndTrailer() throws Exception {
        signUp("ana.cine@example.com", 1);
        HomeActivity home = startApp();
        home.onNavigationDrawerItemSelected(3);
        assertTrue(settle(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CineFragment));
        GridView grid = home.findViewById(R.id.grid_cine);
        assertTrue(settle(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
        ListView banners = home.findViewById(R.id.list_banners);
        assertTrue(settle(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 2));
        // The banner row is built through the adapter, because the ListView need not have laid out
        // its rows in the test. The click is on the image inside the row.
        banners.getAdapter().getView(0, null, banners).findViewById(R.id.img_banner).performClick();
        assertEquals("http://www.mall-one.example/cinema", shadowOf(home).getNextStartedActivity().getDataString());

        shadowOf(grid).performItemClick(0);
        Intent open = started(home, InternalActivityCine.class);
        // 3001 is the id of the first movie in the grid, and the screen below loads that movie.
        assertEquals(3001, open.getIntExtra("id", 0));
        InternalActivityCine cine = Robolectric.buildActivity(InternalActivityCine.class, open).setup().get();
        TextView name = cine.findViewById(R.id.txt_movie_name);
        assertTrue(settle(() -> "A Jornada do Farol".equals(name.getText().toString())));
        // Seven programming rows. The current schedule lists the four session times separated by
        // two spaces.
        assertEquals(7, ((ListView) cine.findViewById(R.id.list_cine_programming)).getAdapter().getCount());
        assertTrue(((TextView) cine.findViewById(R.id.txt_internal_cine_current_schedule)).getText().toString()
                .contains("14:00  16:30  19:00  21:30"));

        cine.findViewById(R.id.btn_buy_ticket).performClick();
        Intent ticket = started(cine, InternalActivityCineTicket.class);
        InternalActivityCineTicket page = Robolectric.buildActivity(InternalActivityCineTicket.class, ticket).setup().get();
        // The ticket page loads the server's base URL followed by /cinema/ingressos/ and the movie
        // id.
        assertEquals(mallApi.getBaseUrl() + "/cinema/ingressos/3001",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

        cine.findViewById(R.id.btn_youtube_player).performClick();
        // The trailer screen receives the YouTube address as a String under "extras".
        assertEquals("https://www.youtube.com/watch?v=aaaaaaaaaaa",
                started(cine, InternalActivityMovie.class).getStringExtra("extras"));

        cine.findViewById(R.id.btn_shared).performClick();
        Intent share = shadowOf(cine).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("A Jornada do Farol"));
        cine.findViewById(R.id.btn_send_friend).performClick();
        // Like the share, send-to-friend goes through a chooser. The inner intent is typed
        // message/rfc822 and carries the subject.
        Intent email = shadowOf(cine).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Cinema Shopping Mar Azul", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void ticketPageClosesWithoutLoadingWhenThereIsNoUrl() {
        // An empty ticket_url makes the page finish during setup, so the WebView never loads
        // anything.
        InternalActivityCineTicket page = Robolectric.buildActivity(InternalActivityCineTicket.class,
                new Intent().putExtra("ticket_url", "")).setup().get();
        assertTrue(page.isFinishing());
        assertNull(shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void aRecycledMovieCellShowsOnlyTheBadgesOfItsMovie() {
        // The first movie is 3D and dubbed, the second not 3D and subtitled. This makes every
        // badge change when the cell is reused.
        CineAdapter adapter = new CineAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(movie("true", "Dublado"), movie("false", "Legendado")));
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        View cell = adapter.getView(0, null, grid);
        // Passing the first cell as convertView makes the adapter reuse it for the second movie.
        // Badges left visible from the first movie would show up here.
        adapter.getView(1, cell, grid);
        assertEquals(View.GONE, cell.findViewById(R.id.ic_3d).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.ic_dub).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ic_leg).getVisibility());
    }

    /** A movie as the cinema list builds it. */
    private static Movie movie(String is3d, String type) {
        Movie movie = new Movie();
        movie.setName("Filme " + type);
        movie.setType(type);
        movie.setIs_3d(is3d);
        // An empty banner keeps image loading out of the adapter test.
        movie.setBanner("");
        return movie;
    }
}

/*
 * Signs up for mall 1, opens search from the home menu, and checks paging, a fresh search, the
 * screen each result opens, and the empty state. Results come in pages of ten: 21 matches show as
 * 10, then 20, then 21, and the more button hides once all are loaded. A result opens a screen
 * chosen by its entity class, and for stores also by its entity type. The second test calls the
 * list adapter alone to check row recycling.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.adapter.SearchListAdapter;
import am4.almeidajr.internals.InternalActivityCine;
import am4.almeidajr.internals.InternalActivityGastronomy;
import am4.almeidajr.internals.InternalActivityNews;
import am4.almeidajr.internals.InternalActivityOffer;
import am4.almeidajr.internals.InternalActivityStore;
import am4.almeidajr.model.Gastronomy;
import am4.almeidajr.model.Stores;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search from the home menu: pages of 10, a new search from the first page, each result's screen, none found. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends SignedUpTestBase {

    @Test
    public void searchesPagesAndOpensResults() throws Exception {
        signUp("ana.busca@example.com", 1);
        HomeActivity home = startApp();
        // Starts queued while home was being set up are dropped, so the search intent comes from
        // the menu click.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.btn_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started(home, SearchActivity.class)).setup().get();
        ListView list = search.findViewById(R.id.list_result_search);
        View more = search.findViewById(R.id.btn_page_results);

        // "a" is in the 21 items of mall 1
        search("a", search);
        // Results arrive asynchronously; the first page holds 10 of the 21 matches.
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10));
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(20, list.getAdapter().getCount());
        // Repeating the same words drops the list back to the first page of 10 instead of keeping
        // 20.
        search("a", search);
        assertTrue(settle(() -> list.getAdapter().getCount() == 10));
        more.performClick();
        // Two clicks from 10 reach 20 and then 21, the full count, which is 2 full pages plus 1.
        more.performClick();
        assertEquals(21, list.getAdapter().getCount());
        assertEquals(View.GONE, more.getVisibility());

        // Slot 0 is a store with entity_type 1, 1 is another "Store" opened as gastronomy, 2 is
        // news, 3 is a sale, and 4 is a cinema movie; every slot must be hit at least once.
        boolean[] seen = new boolean[5];
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchActivity.SearchResult item = (SearchActivity.SearchResult) list.getAdapter().getItem(i);
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(search).getNextStartedActivity();
            String screen = opened.getComponent().getClassName();
            switch (item.getEntity_class()) {
                case "Store":
                    // Shops and restaurants share entity_class "Store"; only entity_type 1 opens
                    // the store screen.
                    if (item.getEntity_type() == 1) {
                        assertEquals(InternalActivityStore.class.getName(), screen);
                        assertEquals(item.getId(), ((Stores) opened.getSerializableExtra("extras")).getId());
                        seen[0] = true;
                    } else {
                        assertEquals(InternalActivityGastronomy.class.getName(), screen);
                        assertEquals(item.getId(), ((Gastronomy) opened.getSerializableExtra("extras")).getId());
                        seen[1] = true;
                    }
                    break;
                case "News":
                    assertEquals(InternalActivityNews.class.getName(), screen);
                    seen[2] = true;
                    break;
                case "Sale":
                    assertEquals(InternalActivityOffer.class.getName(), screen);
                    seen[3] = true;
                    break;
                default:
                    // The default branch insists on "CinemaMovie", so an unexpected class fails
                    // here instead of passing as a cinema item.
                    assertEquals("CinemaMovie", item.getEntity_class());
                    assertEquals(InternalActivityCine.class.getName(), screen);
                    seen[4] = true;
            }
            // Store screens receive a serialized object under "extras"; every other kind receives
            // an int "id" extra, which reads as 0 if absent.
            if (!item.getEntity_class().equals("Store")) {
                assertEquals(item.getId(), opened.getIntExtra("id", 0));
            }
        }
        for (boolean kind : seen) {
            assertTrue(kind);
        }

        // With no match, the not-found view appears and the list is hidden.
        search("zzzz", search);
        View none = search.findViewById(R.id.result_not_found);
        assertTrue(settle(() -> none.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aRecycledRowShowsNoLogoOfTheEarlierResult() throws Exception {
        // The first item has a logo on the mock server and the second has an empty logo, so
        // reusing the first row for the second tests whether the old image is reset.
        SearchListAdapter adapter = new SearchListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new Gson().fromJson("{\"entity_class\":\"Store\",\"entity_type\":1,\"name\":\"Atelier Bella\",\"logo\":\""
                        + mallApi.getBaseUrl() + "/img/lista-busca.png\"}", SearchActivity.SearchResult.class),
                new Gson().fromJson("{\"entity_class\":\"Sale\",\"name\":\"Liquida\",\"logo\":\"\"}", SearchActivity.SearchResult.class)));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, list);
        // logoLoaded returns once the first row's image has been loaded into its ImageView.
        ImageView logo = StoresTest.logoLoaded(row);
        // Passing the existing row as convertView makes the adapter reuse it; the empty logo must
        // put back the placeholder.
        adapter.getView(1, row, list);
        assertEquals(R.drawable.ic_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    private static void search(String words, SearchActivity search) {
        ((EditText) search.findViewById(R.id.edt_input_search)).setText(words);
        // The dismiss-keyboard button is what starts the search for the typed words.
        search.findViewById(R.id.btn_dismiss_keyboard).performClick();
    }
}

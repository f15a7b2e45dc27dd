/*
 * Robolectric tests for the blog fragment, placed into the home screen directly with
 * NavigationUtil. The first test waits for two posts, checks the external blog link, opens the
 * first post in InternalActivityBlog and reads its share text. The second test stops the server
 * before navigating and checks that the blog button still opens an http address.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.fragment.BlogFragment;
import am4.almeidajr.internals.InternalActivityBlog;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.NavigationUtil;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The blog shown by HomeActivity's navigator: the posts, the blog's site and a post with its share. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest extends SignedUpTestBase {

    @Test
    public void listsPostsAndOpensAPostWithShare() throws Exception {
        signUp("ana.blog@example.com", 1);
        HomeActivity home = startApp();
        // The fragment gets the Shopping that HomeActivity received under "extras". The last
        // argument is an empty string.
        new NavigationUtil().navigateTo(new BlogFragment(), home.getSupportFragmentManager(),
                (Shopping) home.getIntent().getSerializableExtra("extras"), "");
        assertTrue(settle(() -> home.findViewById(R.id.list_blog) != null));
        ListView list = home.findViewById(R.id.list_blog);
        // Both conditions are polled because the adapter is set only after the posts request
        // returns. Two is the number of posts the server lists.
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        home.findViewById(R.id.btn_external_blog).performClick();
        assertEquals("http://www.mall-one.example/blog", shadowOf(home).getNextStartedActivity().getDataString());

        shadowOf(list).performItemClick(0);
        // The post screen is built from the intent the list tap queued, so it sees the same extras
        // as in the app.
        InternalActivityBlog post = Robolectric.buildActivity(InternalActivityBlog.class,
                started(home, InternalActivityBlog.class)).setup().get();
        assertEquals("Tendências do verão", ((TextView) post.findViewById(R.id.txt_internal_post_title)).getText().toString());
        assertEquals("Cores vivas, linho e sandálias rasteiras são as apostas.",
                ((TextView) post.findViewById(R.id.txt_content)).getText().toString());
        post.findViewById(R.id.btn_shared).performClick();
        // The share button starts a chooser. The SEND intent with the text is nested inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("O que vai bombar na estação.\n"));
    }

    /** The posts request failed (server down): the blog button still opens a web address. */
    @Test
    public void blogButtonOpensAWebAddressWhenTheRequestFailed() throws Exception {
        signUp("ana.blog.falha@example.com", 1);
        HomeActivity home = startApp();
        mallApi.stop();
        new NavigationUtil().navigateTo(new BlogFragment(), home.getSupportFragmentManager(),
                (Shopping) home.getIntent().getSerializableExtra("extras"), "");
        assertTrue(settle(() -> home.findViewById(R.id.btn_external_blog) != null && StoresTest.loaded()));
        home.findViewById(R.id.btn_external_blog).performClick();
        // Only the scheme is checked, because without the server's reply the exact address is not
        // asserted.
        assertEquals("http", shadowOf(home).getNextStartedActivity().getData().getScheme());
    }
}

/*
 * Robolectric tests of pure helper behavior: telling links apart, extracting and removing
 * hashtags, formatting prices, building a post's circle ids and URLs, and spotting look URLs. Two
 * tests drive stateful pieces step by step. The flexible adapter's endless scroll is paged by
 * binding its progress item, then completed once with new rows and once with none. The post pager
 * manager adds, finds, rebinds and removes a page at one position. Each test builds its own inputs
 * and shares nothing with the others.
 */
package com.torletro.beautycircle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvivel.utility.PriceFormatter;
import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.post.PostPageHost;
import com.torletro.beautycircle.utility.post.PostPagerManager;
import com.torletro.beautycircle.utility.post.PostUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/** The post helpers (links, tags, prices, circles) and the flexible-adapter stand-in's paging. */
@RunWith(RobolectricTestRunner.class)
public class BcHelpersTest {

    @Test
    public void linksAreToldApartByWhatTheyPointAt() {
        // The extension match ignores case and the query string, so ".MP4?x=1" counts as video.
        assertTrue(LinkUtils.isVideo("https://cdn.example/v/clip.MP4?x=1"));
        assertFalse(LinkUtils.isVideo("https://cdn.example/p/photo.jpg"));
        // A youtu.be link is a video URI but not a playable one, while an .m3u8 stream is
        // playable.
        assertTrue(LinkUtils.isVideoUri(Uri.parse("https://youtu.be/abc")));
        assertFalse(LinkUtils.isPlayableUri(Uri.parse("https://youtu.be/abc")));
        assertTrue(LinkUtils.isPlayableUri(Uri.parse("https://cdn.example/a.m3u8")));
        // Null is not a video.
        assertFalse(LinkUtils.isVideo(null));
    }

    @Test
    public void hashTagsAreFoundAndRemoved() {
        String text = "Night look #smoky with #Red_lips, see a#b";
        // A tag needs a # that does not follow a letter, so "a#b" is not a tag, and the trailing
        // comma is not part of "Red_lips".
        assertEquals(Arrays.asList("smoky", "Red_lips"), HashTagHelper.extractTags(text));
        // Each tag is removed with the space before it, and the comma after "#Red_lips" stays.
        assertEquals("Night look with, see a#b", HashTagHelper.removeTags(text));
        assertNull(HashTagHelper.removeTags(null));
    }

    @Test
    public void pricesGetTheRegionsCurrencyAndTextStaysAsIs() {
        // "12.5" in the US locale becomes "$12.50", while non-numeric text comes back unchanged.
        assertEquals("$12.50", PriceFormatter.formatPrice("12.5", Locale.US));
        assertEquals("from 10", PriceFormatter.formatPrice("from 10", Locale.US));
    }

    @Test
    public void postHelpersTellCirclesLooksAndAddresses() {
        Post post = new Post();
        post.postId = 7L;
        // Gives null without circles. circleIds takes precedence over the circle objects, so the
        // result goes from "3" to "4,5".
        assertNull(PostUtils.getCircleIds(post));
        post.circles = new ArrayList<>();
        CircleBasic circle = new CircleBasic();
        circle.id = 3L;
        post.circles.add(circle);
        assertEquals("3", PostUtils.getCircleIds(post));
        post.circleIds = new ArrayList<>(Arrays.asList(4L, 5L));
        assertEquals("4,5", PostUtils.getCircleIds(post));
        assertEquals("https://www.beautycircle.com/post/7", PostUtils.buildPostUrl(7));
        // A look is recognized by the ymk scheme or by a /look/ path.
        assertTrue(PostUtils.isLookUrl("ymk://look/123"));
        assertTrue(PostUtils.isLookUrl("https://www.example.com/look/123"));
        assertFalse(PostUtils.isLookUrl("https://www.example.com/post/123"));
    }

    /**
     * A minimal item that uses a stock list row and binds nothing; rows with the same n are equal.
     */
    static class Row extends AbstractFlexibleItem<RecyclerView.ViewHolder> {
        final int n;

        Row(int n) {
            this.n = n;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Row && ((Row) o).n == n;
        }

        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        }
    }

    @Test
    public void theFlexibleAdapterStandInPagesUntilAnEmptyPage() {
        // asked records (lastPosition, currentPage) for each load request, and noMore counts the
        // calls that report no more items.
        final List<int[]> asked = new ArrayList<>();
        final int[] noMore = {0};
        // Two rows plus the progress item Row(-1) make 3 items.
        final FlexibleAdapter<Row> adapter = new FlexibleAdapter<>(new ArrayList<>(Arrays.asList(new Row(1), new Row(2))));
        adapter.setEndlessScrollListener(new FlexibleAdapter.EndlessScrollListener() {
            @Override
            public void noMoreLoad(int newItemsSize) {
                noMore[0]++;
            }

            @Override
            public void onLoadMore(int lastPosition, int currentPage) {
                asked.add(new int[]{lastPosition, currentPage});
            }
        }, new Row(-1));
        assertEquals(3, adapter.getItemCount());

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Binding position 2, the progress item, asks for more. After the looper idles, one
        // request arrives with lastPosition 1, the last real row, and page 1.
        RecyclerView.ViewHolder progress = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2));
        adapter.onBindViewHolder(progress, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, asked.size());
        assertEquals(1, asked.get(0)[0]);
        assertEquals(1, asked.get(0)[1]);

        // One new row, so there are 4 items: rows 1, 2, 3 and the progress item.
        adapter.onLoadMoreComplete(Arrays.asList(new Row(3)));
        assertEquals(4, adapter.getItemCount());
        // A null page ends paging: noMoreLoad fires once and the progress item goes, leaving 3
        // rows with row 3 last.
        adapter.onLoadMoreComplete(null);
        assertEquals(1, noMore[0]);
        assertEquals(3, adapter.getItemCount());
        assertEquals(3, adapter.getItem(2).n);
    }

    @Test
    public void thePostPagerKeepsAPagePerPositionAndShowsThePost() {
        PostPageHost host = new PostPageHost() { };
        // The tracking source and country code come from the intent's extras.
        PostPagerManager manager = PostPagerManager.create(host, PostPagerManager.DEFAULT_KEY,
                new Intent().putExtra("TrackingSource", "feed").putExtra("CountryCode", "US"));
        assertEquals("feed", manager.params.trackingSource);
        assertEquals("US", manager.params.countryCode);

        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        Post post = new Post();
        post.title = "Title";
        post.content = "Body";
        // Adding a page puts its view into the container, and its description joins title and
        // content with a newline.
        PostUtils.PostPageItem item = manager.addItem(container, 0, post);
        item.bindPost(post);
        assertEquals(1, container.getChildCount());
        assertEquals("Title\nBody", ((TextView) item.view.findViewById(R.id.bc_post_item_description)).getText().toString());
        assertEquals(item, manager.getItem(0));
        // The page is kept per position, so binding position 0 again returns the same item.
        assertEquals(item, manager.bindItem(container, 0, post));

        post.circleInCount = 2L;
        // Marking the post circled raises circleInCount from 2 to 3 and sets isCircled.
        PostUtils.setCircled(item, true);
        assertEquals(Long.valueOf(3), post.circleInCount);
        assertTrue(post.isCircled);

        // Removing the page frees position 0.
        manager.removeItem(item);
        assertNull(manager.getItem(0));
    }
}

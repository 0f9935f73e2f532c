/*
 * A list view of albums that builds its own AlbumAdapter at construction and fills it only when
 * reload is called. Taps on a row go through the click throttle taken from the hosting context.
 * They then reach the library fragment, which opens either the sample album or an album by its id.
 */
package com.renvivel.ycf.pages.librarypicker.albumpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvivel.ycf.pages.librarypicker.LibraryViewFragment;
import com.pf.common.utility.ClickThrottle;

import java.lang.ref.WeakReference;

public class AlbumView extends ListView {
    private AlbumAdapter adapter;
    private LibraryViewFragment fragment;

    public AlbumView(Context context) {
        super(context);
        init(context);
    }

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // In the layout editor nothing is wired up, because the casts below need the real parent
        // and activity.
        if (isInEditMode()) {
            return;
        }

        // During construction the view is not yet attached, so this is normally null.
        // setLibraryViewFragment has to supply the fragment before a row is tapped.
        fragment = (LibraryViewFragment) this.getParent();

        adapter = new AlbumAdapter(context);
        this.setAdapter(adapter);

        // The context must implement ClickThrottle.ThrottleOwner, or this cast throws.
        this.setOnItemClickListener(((ClickThrottle.ThrottleOwner) context).getThrottle().throttleItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                AlbumItem albumItem = adapter.getAlbum(position);
                if (albumItem != null) {
                    // Album id -3 marks the sample album, which has its own open path; others are
                    // opened by their album (bucket) id; the luid is the cover photo.
                    if (albumItem.getAlbumId() == -3L) {
                        fragment.openSampleAlbum();
                    } else {
                        long albumId = albumItem.getAlbumId();
                        fragment.openAlbum(albumId);
                    }
                }
            }
        }));

    }

    public void setLibraryViewFragment(LibraryViewFragment f) {
        fragment = f;
    }

    /**
     * Starts an asynchronous reload. The list changes only when the background query finishes, and
     * not at all if the adapter is gone by then.
     */
    public void reload() {
        AlbumAdapter.loadAlbums(new WeakReference<AlbumAdapter>(adapter));
    }
}

/*
 * Holds the album page's state as a serializable object: view type, image id, album id and a zoom
 * flag. Its defaults are the photo view, album id -2, no image id and no zoom. The custom
 * readObject and writeObject run default serialization, but log any exception and do not rethrow
 * it.
 */
package com.renvivel.ycf.pages.librarypicker.libraryviewfragment;

import com.google.common.base.Joiner;
import com.renvivel.ycf.pages.librarypicker.LibraryViewFragment;
import com.pf.common.utility.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 相簿頁面目前的狀態
 */
public class Status implements Serializable {
    private static final long serialVersionUID = 1L;

    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new String[]{"[readObject] Exception: ", e.toString()})));
        }
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new String[]{"[writeObject] Exception: ", e.toString()})));
        }
    }

    /**
     * The fields are public and are read and written directly. Each one is a boxed type, so
     * mImageId starts as null.
     */
    public LibraryViewFragment.ViewType mViewType = LibraryViewFragment.ViewType.PhotoView;
    public Long mImageId;
    public Long mAlbumId = -2L;
    public Boolean mIsGotoZoomView = false;
}

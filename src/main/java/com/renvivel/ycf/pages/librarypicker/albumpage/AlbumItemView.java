/*
 * One row of the album list. It inflates the album layout into itself, keeps the image, name,
 * count and divider views, and writes the album's name and photo count into the labels at
 * construction and whenever setAlbum is called.
 */
package com.renvivel.ycf.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.pages.librarypicker.ItemView;

/**
 * album item view
 * 相簿列表項目, 列表中的一個項目顯示
 */
@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {
    protected final TextView nameView, countView;
    protected AlbumItem album;
    private View divider;

    public AlbumItemView(Context context, AlbumItem album) {
        super(context);

        this.album = album;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_item_album, this);
        // imageView is inherited from ItemView; the adapter loads the album thumbnail into it.
        imageView = (ImageView) view.findViewById(R.id.albumItemImage);
        nameView = (TextView) view.findViewById(R.id.albumDisplayName);
        countView = (TextView) view.findViewById(R.id.albumDisplayPhotoCount);
        divider = view.findViewById(R.id.itemDivider);

        updateLabels();
    }

    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }

    public void setAlbum(AlbumItem newAlbum) {
        // Cancels the previous album's image load before switching albums; the adapter starts the
        // new load after this returns.
        cancelLoadImage();
        this.album = newAlbum;
        updateLabels();
    }

    private void updateLabels() {
        String name = album.getDisplayName();
        int count = album.getPhotoCount();
        StringBuilder sb = new StringBuilder();
        // Counts above 65536 are capped in the label: 70000 shows as "65536+", while exactly 65536
        // shows as "65536".
        if (count > 65536) {
            sb.append(65536);
            sb.append("+");
        } else {
            sb.append(count);
        }
        String countStr = sb.toString();

        nameView.setText(name);
        countView.setText(countStr);
    }

    @Override
    public AlbumItem getItem() {
        return album;
    }
}

/*
 * Backs a ListView of photo folders. Each row shows the folder's name, its photo count with a
 * suffix, a select marker when the folder is selected, and a thumbnail of its first photo loaded
 * by Glide. Rows are recycled through a view holder kept in each view's tag.
 */
package com.torletro.beautycircle.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.bumptech.glide.Glide;
import com.torletro.beautycircle.controller.beans.Photo;
import com.torletro.beautycircle.controller.beans.PhotoFolder;
import com.pf.common.utility.ResourceUtils;

import java.util.List;

public class FolderListAdapter extends BaseAdapter {

	Context context;
	private List<PhotoFolder> folders;
	private int thumbSize;
	
	/**
	 * The folder list is held by reference, not copied, so later changes to it show up after the
	 * adapter is told the data changed.
	 */
	public FolderListAdapter(Context context, List<PhotoFolder> folders) {
		this.folders = folders;
		this.context = context;
		this.thumbSize = ResourceUtils.getDimensionPixelSize(R.dimen.t90dp);
	}
	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int i) {
		return this.folders.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the item id, so ids are not stable if the list is reordered.
		return i;
	}

	@Override
	public View getView(int i, View v, ViewGroup vg) {
        FolderViewHolder holder;
		// A new row is inflated and its four child views are looked up only once; after that,
		// recycled rows reuse the holder stored in their tag.
		if (v == null) {
            holder = new FolderViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.item_folder_layout,
                    null);
            holder.thumbnail = (ImageView) v.findViewById(R.id.imageview_folder_img);
    		holder.nameText = (TextView) v.findViewById(R.id.textview_folder_name);
    		holder.countText = (TextView) v.findViewById(R.id.textview_photo_num);
    		holder.selectIcon = (ImageView) v.findViewById(R.id.imageview_folder_select);
            v.setTag(holder);
        } else
            holder = (FolderViewHolder) v.getTag();
           
		// Recycled rows keep their old state, so the marker is hidden and the placeholder image is
		// put back before this row's folder is bound.
		holder.selectIcon.setVisibility(View.GONE);
		holder.thumbnail.setImageResource(R.drawable.ic_photo_loading);
		
		PhotoFolder folder = folders.get(i);
		
		if(folder.isSelected())
			holder.selectIcon.setVisibility(View.VISIBLE);
		holder.nameText.setText(folder.getName());
		
    	// The count is the size of the folder's photo list, followed by a fixed suffix string.
    	holder.countText.setText(folder.getPhotoList().size()+"张");
    	// The thumbnail is the file at the first photo's path, so every folder must hold at least
    	// one photo or get(0) throws.
    	Glide.with(context).load(new java.io.File(((Photo) folder.getPhotoList().get(0)).getPath())).into(holder.thumbnail);
    	return v;
	}
    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class FolderViewHolder
    {
        private ImageView thumbnail;
    	private TextView nameText;
    	private TextView countText;
    	private ImageView selectIcon;
    }
	
}

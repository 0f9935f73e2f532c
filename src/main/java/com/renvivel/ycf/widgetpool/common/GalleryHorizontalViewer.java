/*
 * Horizontal strip that shows micro thumbnails of the newest images in the external media store.
 * loadRecentImages cancels any earlier task and queries the store in a background PromisedTask,
 * collecting at most ten thumbnails. The callback grows or shrinks the container's item views to
 * match, binds each bitmap and the shared click listener, and shows the strip. The prepare
 * listener is told either the total image count or that images are unavailable.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;

public class GalleryHorizontalViewer extends HorizontalScrollView
{

	private LinearLayout imageContainer;
	private OnPrepareListener onPrepareListener;
	private View.OnClickListener imageClickListener;
	private PromisedTask<Void, Void, ArrayList<Bitmap>> thumbnailTask;
	/**
	 * Total row count from the last query, not the number of thumbnails shown; reported through
	 * onImageCountReady.
	 */
	private int imageCount;

	public GalleryHorizontalViewer(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initViews(context);
	}
	
	private void initViews(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.view_gallery_container, this);
		imageContainer = (LinearLayout) root.findViewById(R.id.image_container);
	}

	public void setOnPrepareListener(OnPrepareListener onPrepareListener)
	{
		this.onPrepareListener = onPrepareListener;
	}
   
	public void setOnImageClickListener(View.OnClickListener listener)
	{
		this.imageClickListener = listener;
	}

	public void loadRecentImages()
	{
		// In the layout editor preview there is no media store to query.
		if (isInEditMode())
		{
			return;
		}

		// A reload cancels the earlier query's task before starting a new one.
		if (thumbnailTask != null)
		{
			thumbnailTask.cancel();
			thumbnailTask = null;
		}
		// Upper limit on thumbnails collected per load.
		final int number = 10;
		thumbnailTask = new PromisedTask<Void, Void, ArrayList<Bitmap>>()
				{

					@Override
					protected ArrayList<Bitmap> run(Void param)
					{
						ArrayList<Bitmap> result = new ArrayList<Bitmap>();
						ContentResolver cr = Globals.getInstance()
								.getContentResolver();
						String[] projection = {
								MediaStore.Images.Media._ID,
								MediaStore.Images.ImageColumns.BUCKET_ID,
								MediaStore.Images.Media._ID,
								MediaStore.Images.ImageColumns.DATA };
						// Newest images first
						Cursor c = cr.query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								projection, null, null,
								MediaStore.Images.Media.DATE_ADDED + " DESC");

						if (c != null)
						{
							imageCount = c.getCount();
							// Fewer than five images returns an empty list, which the callback
							// treats as unavailable.
							if(c.getCount()< 5){							
								c.close();
								return result;
							}
							int dataColId = c.getColumnIndex(MediaStore.Images.Media.DATA);
							int idColId = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
							while (c.moveToNext())
							{
								try {
								String path = c.getString(dataColId);
								File file = new File(path);
								// Rows whose path has no parent directory are skipped and add
								// nothing.
								if (file.getParent() != null)
								{
									long id = c
											.getLong(idColId);
									Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(Globals.getInstance()
											.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
									result.add(b);
									// For example, with 40 matching rows the loop stops right
									// after the tenth thumbnail is added.
									if (result.size() == number)
									{
										break;
									}
								}
								}catch(Exception e){							
									// A failure on one row skips only that row; the rest are still
									// read.
									continue;
								}
							}
							c.close();
						}
						return result;
					}

		}.start(null);		
		thumbnailTask.then(new PromisedTask.PromisedTaskCallback()
		{
			@Override
			protected void onDone(Object result)
			{
				onThumbnailsLoaded((ArrayList<Bitmap>)result);
			}
			
			protected void onThumbnailsLoaded(ArrayList<Bitmap> result)
			{
				if (imageContainer == null)
				{
					return;
				}

				// More than five bitmaps are required, so exactly five also takes the unavailable
				// branch.
				if (result != null && result.size() > 5)
				{
					if (onPrepareListener != null)
						onPrepareListener.onImageCountReady(imageCount);
					setVisibility(View.VISIBLE);
					//two cases, whether the result size is larger or smaller than imageContainer size
					int existChild = imageContainer.getChildCount();
					// For example, 10 bitmaps and 7 existing items give delta 3, and three item
					// views are inflated and appended.
					int delta = result.size() - existChild;
					if (delta > 0)
					{
						for (int i = 0; i < delta; i++)
						{
						LayoutInflater inflater = (LayoutInflater) imageContainer
								.getContext().getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
							View newChild = inflater.inflate(R.layout.view_item_gallery_image,
										imageContainer, false);
							imageContainer.addView(newChild);
						}
					}
					else if (delta < 0)
					{
						imageContainer.removeViews(result.size() + delta, Math.abs(delta));
					}
					// Each item view is expected to contain a display_image ImageView; all share
					// one click listener.
					for (int i = 0; i < result.size(); i++)
					{
						View child = imageContainer.getChildAt(i);
						ImageView displayImageView = (ImageView) child
								.findViewById(R.id.display_image);
						displayImageView.setImageBitmap(result.get(i));
						displayImageView.setOnClickListener(imageClickListener);

					}
					
				}
				else
				{
					if (onPrepareListener != null)
						onPrepareListener.onImagesUnavailable();
					Log.warn("BC_LOG", "Query result is less than 3 and don't show Gallery view");
				}

			}

		});
		
	}

	/**
	 * Callbacks fired on the callback path once thumbnails are ready or judged unavailable.
	 */
	public interface OnPrepareListener
	{
		public void onImagesUnavailable();
		public void onImageCountReady(int count);
	}
}

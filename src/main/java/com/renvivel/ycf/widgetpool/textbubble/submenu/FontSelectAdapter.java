/*
 * Supplies the rows of a font picker, where each row shows a preview image, a Default label on the
 * first row, and icons for download state and deletion. The constructor decodes one preview bitmap
 * per catalog entry up front. Because of that, getView can use one position number for the bitmap,
 * the catalog entry and the adapter row. For each row, getView asks FontCache whether the font is
 * already on the device and asks NetworkManager about a running or waiting download.
 * setFontItemCallback must be called before the list is shown, because getView reads the
 * callback's delete mode without a null check.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.utility.MultiLangTextSizeUtils;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FontSelectAdapter extends ArrayAdapter<FontItem>
{
    protected Context context;
    /**
     * Catalog entries are read by position in getView, so this list must hold at least as many
     * entries as the adapter reports; fontList.get(position) is not range checked.
     */
    private List<com.renvivel.ycf.textbubble.utility.FontCatalog.FontItem> fontList;
    private FontSubmenuFragment fontItemCallback;
    private View.OnClickListener closeListener;

    /**
     * Holds one bitmap or null per catalog entry, in catalog order; a null slot makes getView show
     * no image for that row.
     */
    private ArrayList<Bitmap> previewBitmaps = null;

    public FontSelectAdapter(Context context, List<FontItem> itemList, List<com.renvivel.ycf.textbubble.utility.FontCatalog.FontItem> fontCatalogItemList, View.OnClickListener listener)
    {
        super(context, 0, itemList);

        this.context = context;
        this.setFontList(fontCatalogItemList);
        this.closeListener = listener;

        if(previewBitmaps == null){
            previewBitmaps = new ArrayList<Bitmap>();
            InputStream inputStream = null;
            // Every catalog entry adds one slot, even when its path is empty or its read fails, so
            // index i here stays aligned with row i in getView.
            for(com.renvivel.ycf.textbubble.utility.FontCatalog.FontItem item : fontCatalogItemList){
                try {
                    String path = item.getThumbnailPath();
                    if(path == null || path.isEmpty()){
                        previewBitmaps.add(null);
                        continue;
                    }
                    // A path that starts with FontCatalog.assetsPrefix names an asset: the prefix
                    // is cut off and the rest is opened through the AssetManager. Any other path
                    // is decoded straight from the file system. BitmapFactory returns null for
                    // undecodable data, and that null lands in the list as an empty slot.
                    if(path.indexOf(com.renvivel.ycf.textbubble.utility.FontCatalog.assetsPrefix) == 0){
                        inputStream = new BufferedInputStream(context.getAssets().open(path.substring(com.renvivel.ycf.textbubble.utility.FontCatalog.assetsPrefix.length())));
                        previewBitmaps.add(BitmapFactory.decodeStream(inputStream));
                    }else{
                        previewBitmaps.add(BitmapFactory.decodeFile(path));
                    }
                } catch (IOException e) {
                    // A thumbnail that cannot be read keeps its slot too.
                    previewBitmaps.add(null);
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("FontSelectAdapter", e.toString())));
                } finally{
                    // The stream is closed in finally so that a failed read still releases it; a
                    // failure to close is only logged.
                    if(inputStream != null){
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("FontSelectAdapter", e.toString())));
                        }
                    }
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FontItem item;
        // Recycled rows are reused as FontItem; only new rows get the close listener, which stays
        // attached when a row is recycled.
        if(convertView != null)
        {
            item = (FontItem)convertView;
        }
        else
        {
            item = new FontItem(context);
            item.setOnCloseListener(closeListener);
        }

        if(fontList != null)
        {
            if(fontList.get(position) != null)
            {
                item.setFontName(fontList.get(position).getFontName());
            }
        }

        // The delete icon appears only while the callback reports isIgnoreNextItemClick and
        // FontCache holds a file for this font; it is set on every call because the row may be
        // recycled.
        if(fontItemCallback.isIgnoreNextItemClick()) {
            if(FontCache.getInstance().getCachedFile(item.getFontName()) != null){
                item.setDeleteVisible(true);
            }else {
                item.setDeleteVisible(false);
            }
        } else {
            item.setDeleteVisible(false);
        }

        // Row 0 is the default-font entry and is the only row that shows a text label, sized for
        // the current language.
        if(position == 0){
            applyTextSize(item);
            item.setItemText(context.getString(R.string.text_bubble_Default));
            item.setTextVisible(true);
        } else {
            item.setTextVisible(false);
        }

        // The image is set on every call, to null when there is no preview, so a recycled row
        // never keeps the previous font's picture.
        if (previewBitmaps != null && previewBitmaps.get(position) != null) {
            item.setImage(previewBitmaps.get(position));
        } else {
            item.setImage(null);
        }

        // Free fonts never show the download icon; paid fonts show it until FontCache has a file
        // for them.
        if (fontList != null && fontList.get(position) != null) {
            if (fontList.get(position).isFree()) {
                item.setDownloadIconVisible(false);
            }
            else {
                if (FontCache.getInstance().getCachedFile(item.getFontName()) != null)
                {
                    item.setDownloadIconVisible(false);
                }
                else
                {
                    item.setDownloadIconVisible(true);
                }
            }

            // Progress is hidden first. It is updated below only for a paid font that is not
            // cached, has a known id (not -1), and has a Running or Waiting download with a
            // progress value.
            item.setProgressVisible(false);

            if (!FontCache.getInstance().isCached(item.getFontName())) {
                long guid = FontCache.getInstance().getFontId(item.getFontName());
                if (guid != -1) {
                    DownloadingState downloadingState = NetworkManager.getInstance().getDownloadingState(guid);
                    ImmutableFraction progressFraction = null;
                    if(downloadingState != null)
                        progressFraction = downloadingState.getProgress();
                    if (!fontList.get(position).isFree()) {
                        if(downloadingState != null && (downloadingState.getState() == DownloadingState.State.Running || downloadingState.getState() == DownloadingState.State.Waiting) && progressFraction != null) {
                            item.setProgress(MoreViewHelper.toProgress(downloadingState.getProgress()));
                        }
                    }
                }
            }
        }

        return item;
    }

    public List<com.renvivel.ycf.textbubble.utility.FontCatalog.FontItem> getFontList() {
        return fontList;
    }

    public void setFontList(List<com.renvivel.ycf.textbubble.utility.FontCatalog.FontItem> fontList) {
        this.fontList = fontList;
    }

    public void setFontItemCallback(FontSubmenuFragment fontItemCallback) {
        this.fontItemCallback = fontItemCallback;
    }

    /**
     * Resizes the fontItemText label for the current language and display; the context must be an
     * Activity because its WindowManager supplies the display. When the utility returns null, the
     * label keeps its layout size.
     */
    private void applyTextSize(View root) {
        // view need to traverse to find the text item child
        MultiLangTextSizeUtils.LocalizedTextSize defaultTextSize = new MultiLangTextSizeUtils.LocalizedTextSize(360, 10, "fr", "nl", "de", "ru", "tr");
        MultiLangTextSizeUtils.LocalizedTextSize japaneseTextSize = new MultiLangTextSizeUtils.LocalizedTextSize(360, 9.5f, "ja");
        MultiLangTextSizeUtils.LocalizedTextSize spanishTextSize = new MultiLangTextSizeUtils.LocalizedTextSize(360, 6.5f, "es");
        Float localizedTextSize = MultiLangTextSizeUtils.getLocalizedTextSize(((Activity) context).getWindowManager().getDefaultDisplay()
                , defaultTextSize, japaneseTextSize, spanishTextSize);
        if (localizedTextSize != null) {
            TextView title = (TextView) root.findViewById(R.id.fontItemText);
            if (title != null) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, localizedTextSize);
            }
        }
    }
}

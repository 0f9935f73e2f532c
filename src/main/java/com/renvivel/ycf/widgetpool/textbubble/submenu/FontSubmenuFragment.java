/*
 * Shows the catalog's fonts in a horizontal grid, keeps one marked as selected and reports each
 * selection to an OnFontSelectedListener. Clicking a non-free font that has no cached file opens a
 * download dialog instead of selecting it. That dialog's listener starts the download through
 * FontCache and records the font in fontsById. The fragment registers itself with the
 * NetworkManager singleton in setupListeners and unregisters in onDestroyView; progress, cancel,
 * completion and error callbacks are posted to the main thread, and completion selects the
 * downloaded font. A cached font file can be deleted from its grid item, which puts the item back
 * into its download state.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache.CachedFile;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.textbubble.utility.FontCatalog;
import com.renvivel.ycf.textbubble.utility.TypefaceUtils;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.dialogs.FontDownloadDialogFragment;
import com.renvivel.ycf.widgetpool.textbubble.TextBubblePreviewFragment;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialogs.AlertDialog;

/**
 * Here is font submenu fragment.
 */
public class FontSubmenuFragment extends Fragment implements
        NetworkManager.CancelListener,
        NetworkManager.CompletionListener,
        NetworkManager.ErrorListener,
        NetworkManager.ProgressListener {

    /**
     * Logging module name
     */
    private final NetworkManager networkManager = NetworkManager.getInstance();
    /**
     * Tag passed to Log.e when gotoFont cannot match a name.
     */
    private static final String MODULE = "FontSubMenuFragment";

    /**
     * Font name that gotoFont selects once the grid has been laid out; setPendingFontName stores
     * "" for null, and an empty name selects index 0 without logging an error.
     */
    private String pendingFontName = "";
    /**
     * While true, the next grid click only resets DialogManager and clears the flag instead of
     * selecting a font; a successful delete also clears it.
     */
    private boolean ignoreNextItemClick = false;

    /**
     * Host callback; it extends the text bubble editing-state listener, so one object can serve
     * both roles.
     */
    public interface OnFontSelectedListener extends TextBubblePreviewFragment.OnEditingStateListener {
        public void onFontSelected(FontCatalog.FontItem fontItem);
    }

    /**
     * The one "network not available" dialog; it stays non-null while shown so repeated errors do
     * not stack dialogs, and its dismiss listener sets it back to null.
     */
    private Dialog dialog;

    private View fontView;
    //指定字体的layout
    private HorizontalGridView fontGridView;

    private ArrayList<FontCatalog.FontItem> fonts;
    private FontSelectAdapter adapter;

    /**
     * Grid position of the current font, or -1 after clearSelection; selectFont re-checks it when
     * it opens a download dialog instead of selecting.
     */
    private int selectedIndex;

    private OnFontSelectedListener listener;
    /**
     * Fonts whose download was started from this fragment's dialog, keyed by FontCache id; onError
     * shows its dialog only for ids found here.
     */
    private Map<Long, FontCatalog.FontItem> fontsById;

    /**
     * Inflates the font submenu layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because setupViews looks up the grid inside it later, from
        // onActivityCreated.
        fontView = inflater.inflate(R.layout.text_bubble_submenu_font, container, false);
        return fontView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must exist before setupListeners, which attaches the click listener to the grid
        // and posts gotoFont on it.
        setupViews();
        setupListeners();
    }

    private void setupViews() {
        // This is the shared FontCatalog list, so the path and name changes made to its entries
        // here and in selectFont or onComplete apply to the catalog itself.
        fonts = FontCatalog.fontItems;

        fontGridView = (HorizontalGridView) fontView.findViewById(R.id.fontSelectGridView);

        List<FontItem> list = new ArrayList<FontItem>();
        if (null != fonts) {
        	for (int i = 0; i < fonts.size(); i++) {
        		FontItem fontItem = new FontItem(getActivity());
        		
        		if(null != fonts.get(i)) {
        			fontItem.setFontName(fonts.get(i).getFontName());
        			// When a font has a cached file, its catalog entry is rewritten to the cache's
        			// path and file name, so later name lookups compare against the file name.
        			CachedFile cachedFile = FontCache.getInstance().getCachedFile(fonts.get(i).getFontName());
        			
        			if(null != cachedFile) {
	        			fonts.get(i).setFontFilePath(cachedFile.getPath());
	        			fonts.get(i).setFontName(cachedFile.getFileName());
        			}
        		}
                
                list.add(new FontItem(getActivity()));
        	}
        }

        // The adapter receives both the item views and the catalog list; indexOfFont reads the
        // catalog back through getFontList.
        adapter = new FontSelectAdapter(getActivity(), list, fonts, deleteClickListener);
        adapter.setFontItemCallback(this);

        if (null != fontGridView) {
            fontGridView.setAdapter(adapter);
        }

        // Created anew each time the views are set up, so downloads recorded before the views were
        // recreated no longer match in onError.
        fontsById = new HashMap<Long, FontCatalog.FontItem>();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the NetworkManager singleton from calling into this fragment after its views are
        // gone.
        removeListeners();
    }

    /**
     * Remove all listeners
     *
     */
    private void removeListeners() {
        if (networkManager != null) {
            networkManager.removeCompletionListener((NetworkManager.CompletionListener) this);
            networkManager.removeCancelListener((NetworkManager.CancelListener) this);
            networkManager.removeErrorListener((NetworkManager.ErrorListener) this);
            networkManager.removeProgressListener((NetworkManager.ProgressListener) this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setupListeners() {

        if (null != fontGridView) {
            fontGridView.setOnItemClickListener(itemClickListener);

            // Posted so gotoFont runs after the grid has laid out its children, which
            // clearSelection and the visible-position checks read.
            fontGridView.post(new Runnable() {
                @Override
                public void run() {
                    gotoFont(pendingFontName, true);
                }
            });
        }

        if (networkManager != null) {
            // Registered only after the views exist, since every callback touches the grid or the
            // adapter.
            networkManager.addCompletionListener((NetworkManager.CompletionListener) this);
            networkManager.addCancelListener((NetworkManager.CancelListener) this);
            networkManager.addErrorListener((NetworkManager.ErrorListener) this);
            networkManager.addProgressListener((NetworkManager.ProgressListener) this);
        }
    }

    /**
     * Handles a click on a font item, unless the next click is to be ignored
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ignoreNextItemClick) {
                DialogManager.reset();
                ignoreNextItemClick = false;
            } else {
                selectFont(view, position);
            }
        }
    };

    // Offers a download for a font that is neither built in nor cached, otherwise selects it
    public void selectFont(View view, int position) {
        // Positions at or past the end of the catalog are ignored.
        if (fonts != null && position < fonts.size()) {
            FontCatalog.FontItem fontCatalogItem = fonts.get(position);
            String fontName = fontCatalogItem != null ? fontCatalogItem.getFontName() : null;
            FontCache fontCache = FontCache.getInstance();

            // For a non-free font with no cached file, the previous selection is re-checked, and
            // the download dialog opens only when NetworkManager reports no download state for
            // this font's id, so a font that is already downloading does not get a second dialog.
            if (fontCatalogItem != null && fontCatalogItem.isFree() == false && fontCache.getCachedFile(fontName) == null) {
                if (null != fontGridView) {
                    fontGridView.setItemChecked(selectedIndex, true);
                }

                long fontId = fontCache.getFontId(fontName);

                if (NetworkManager.getInstance().getDownloadingState(fontId).getState() == DownloadingState.State.None) {
                    Globals.getInstance()
                            .getSharedHelper()
                            .showFontDownloadDialog(getFragmentManager(), fontCatalogItem, downloadListener);
                }
            } else if (fontCatalogItem != null && listener != null) {
                if (fontCatalogItem.isFree() == false) {
                    // A cached non-free font gets the cache path with a trailing separator, plus
                    // the cache's file name, before it is handed to the listener.
                    CachedFile cacheFile = FontCache.getInstance().getCachedFile(fontCatalogItem.getFontName());
                    if (cacheFile != null) {
                        fontCatalogItem.setFontFilePath(cacheFile.getPath() + File.separator);
                        fontCatalogItem.setFontName(cacheFile.getFileName());
                    }
                }

                // clearSelection sets selectedIndex to -1, so it has to run before the new index
                // is stored.
                clearSelection();
                if (null != fontGridView) {
                    fontGridView.setItemChecked(position, true);
                }
                selectedIndex = position;
                listener.onFontSelected(fontCatalogItem);
            }
        }
    }

    public void clearSelection() {
        // Unchecks only the child views that currently exist; the grid's own checked position is
        // set separately through setItemChecked.
        for (int i = 0; i < fontGridView.getChildCount(); i++) {
            FontItem fontItem = (FontItem) fontGridView.getChildAt(i);
            fontItem.setChecked(false);
        }

        selectedIndex = -1;
    }

    public void setListener(OnFontSelectedListener l) {
        listener = l;
    }

    /**
     * Case-insensitive linear search over the grid's current child views; it returns null when the
     * matching item is not laid out, for example when it is scrolled out of view.
     */
    private FontItem findFontItemByName(String fontName) {
        FontItem findItem = null;
        int childCount = fontGridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            FontItem item = (FontItem) fontGridView.getChildAt(i);
            if (item != null && item.getFontName() != null &&
                    item.getFontName().equalsIgnoreCase(fontName)) {
                return item;
            }
        }
        return findItem;
    }

    /**
     * Case-insensitive search over the adapter's catalog list, returning the first matching
     * position or -1; for example "Roboto.ttf" matches an entry named "roboto.TTF".
     */
    private int indexOfFont(String fontName) {
        int pos = -1;
        int size = adapter.getFontList().size();
        for (int i = 0 ; i < size; i++) {
            FontCatalog.FontItem fontItem = adapter.getFontList().get(i);
            if (fontItem != null && fontItem.getFontName() != null &&
                    fontItem.getFontName().equalsIgnoreCase(fontName)) {
                return i;
            }
        }

        return pos;
    }


    /**
     * Shows the download progress on the matching font item
     */
    @Override
    public void onProgress(final long fontId, final ImmutableFraction progress) {
        // FontCache maps the id back to a name, and progress is drawn only when a child view with
        // that name currently exists.
        Runnable runWhenActivityIsValid = new Runnable() {
            @Override
            public void run() {
                String fontName = FontCache.getInstance().getFontName(fontId);
                FontItem item = findFontItemByName(fontName);
                if (progress != null && item != null) {
                    item.setProgress(MoreViewHelper.toProgress(progress));
                }
            }
        };
        Globals.runOnMainThread(ActivityChecker.wrap(ActivityChecker.of(getActivity()), runWhenActivityIsValid));
    }

    /**
     * Shows a "network not available" dialog when a requested font fails to download
     *
     */
    @Override
    public void onError(final long fontId, TaskError error) {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Errors for fonts that were not downloaded through this fragment's dialog are ignored.
        if (fontsById.get(fontId) == null) {
            return;
        }

        Runnable runWhenActivityIsValid = new Runnable() {
            @Override
            public void run() {
                // If the dialog is already showing, further errors add nothing.
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(activity)
                            .setMessageRes(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .setPositiveButtonColor(getResources().getColor(R.color.no_network_dialog_ok))
                            .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                            .show();

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            FontSubmenuFragment.this.dialog = null;
                        }
                    });
                }
            }
        };

        Globals.runOnMainThread(ActivityChecker.wrap(ActivityChecker.of(getActivity()), runWhenActivityIsValid));
    }

    @Override
    public void onCancel(long fontId) {
        // Ids that FontCache cannot name are ignored; otherwise the whole grid is redrawn from the
        // adapter on the main thread.
        final String fontName = FontCache.getInstance().getFontName(fontId);
        if (fontName == null) {
            return;
        }

        Runnable runWhenActivityIsValid = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };

        Globals.runOnMainThread(ActivityChecker.wrap(ActivityChecker.of(getActivity()), runWhenActivityIsValid));
    }

    @Override
    public void onComplete(long fontId) {
        final String fontName = FontCache.getInstance().getFontName(fontId);
        if (fontName == null) {
            return;
        }

        Runnable runWhenActivityIsValid = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // A default font only refreshes the grid; the selection is left unchanged.
                if (FontCache.getInstance().isDefaultFont(fontName)) {
                    return;
                }

                // refresh the cached file path
                FontCatalog.FontItem fontItem = findFontByName(fontName);
                if (fontItem != null && fontItem.isFree() == false) {
                    CachedFile cacheFile = FontCache.getInstance().getCachedFile(fontItem.getFontName());
                    if (cacheFile != null) {
                        fontItem.setFontFilePath(cacheFile.getPath() + File.separator);
                        fontItem.setFontName(cacheFile.getFileName());
                    }
                }

                // The position is looked up by the name from FontCache. The selection moves there,
                // and the listener is told about the font.
                int selPos = indexOfFont(fontName);
                clearSelection();
                if (null != fontGridView) {
                    fontGridView.setItemChecked(selPos, true);
                }
                selectedIndex = selPos;

                if (listener != null) {
                    listener.onFontSelected(fontItem);
                }
            }
        };

        Globals.runOnMainThread(ActivityChecker.wrap(ActivityChecker.of(getActivity()), runWhenActivityIsValid));
    }

    /**
     * Returns the first catalog entry whose name matches case-insensitively, or null.
     */
    private FontCatalog.FontItem findFontByName(String fontName) {
        FontCatalog.FontItem exist = null;
        for (FontCatalog.FontItem fontItem : fonts) {
            if (fontItem != null && fontItem.getFontName().equalsIgnoreCase(fontName)) {
                exist = fontItem;
                break;
            }
        }
        return exist;
    }

    /**
     * Tries three matches on each catalog entry in turn: the exact name, the name against
     * TypefaceUtils.getFontFileBaseName of the entry, then the name without its extension against
     * both of those.
     */
    private void gotoFont(String fontName, boolean scrollTo) {
        if (fonts == null || fontName == null) {
            return;
        }

        // Despite its name, this holds the name with its four-character extension removed:
        // "Roboto.ttf" gives "Roboto". endsWith is case-sensitive, so ".TTF" is not stripped.
        String suffix = null;
        if (fontName.endsWith(".ttf") || fontName.endsWith(".otf")) {
            suffix = fontName.substring(0, fontName.length() - 4);
        }

        int foundIndex = -1;
        for (int i = 0; i < fonts.size(); i++) {
            FontCatalog.FontItem fontItem = fonts.get(i);
            if (fontItem == null) {
                continue;
            }
            String compareName = fontItem.getFontName();
            if (fontName.equalsIgnoreCase(compareName)) {
                foundIndex = i;
                break;
            } else if (fontName.equalsIgnoreCase(TypefaceUtils.getFontFileBaseName(compareName))) {
                foundIndex = i;
                break;
            } else if (suffix != null
                       && (suffix.equalsIgnoreCase(compareName)
                           || suffix.equalsIgnoreCase(TypefaceUtils.getFontFileBaseName(compareName)))) {
                foundIndex = i;
                break;
            }
        }

        if (fontName != null && !fontName.equals("") && foundIndex == -1) {
            Log.e(MODULE, "gotoFont, can't find font: " + fontName);
        }

        // A name with no match falls back to the first font in the catalog.
        int selIndex = 0;
        if (foundIndex != -1) {
            selIndex = foundIndex;
        }

        clearSelection();
        selectedIndex = selIndex;
        if (null != fontGridView) {
            fontGridView.setItemChecked(selIndex, true);

            if (scrollTo) {
                int firstIndex = fontGridView.getFirstVisiblePosition();
                int lastIndex = fontGridView.getLastVisiblePosition();
                // Scrolls only when the target lies outside the visible range; the posted
                // setSelection reads selectedIndex when it runs, not when it is posted.
                if (selIndex < firstIndex || selIndex > lastIndex) {
                    fontGridView.post(new Runnable() {
                        @Override
                        public void run() {
                            fontGridView.setSelection(selectedIndex);
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the choice made in the font download dialog that selectFont opens.
     */
    FontDownloadDialogFragment.FontDownloadListener downloadListener = new FontDownloadDialogFragment.FontDownloadListener() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onDownload(FontCatalog.FontItem font) {
            // The download is started through FontCache; the id looked up by font name then keys
            // fontsById so onError can recognise it, and the grid is redrawn.
            FontCache.getInstance().download(font);
            long fontId = FontCache.getInstance().getFontId(font.getFontName());
            fontsById.put(fontId, font);
            adapter.notifyDataSetChanged();
        }
    };

    public void setPendingFontName(String name) {
        // Stored so the grid can select this font after its first layout.
        pendingFontName = (name == null) ? "" : name;
    }

    public void clearPreviewState() {
        DialogManager.reset();
    }

    public boolean isIgnoreNextItemClick() {
        return ignoreNextItemClick;
    }

    /**
     * Define the delete handler for delete click event
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The delete click comes from the grid item itself, so the clicked view is cast back
            // to FontItem.
            FontItem item = (FontItem) v;
            if (item != null) {

                String fontPath = null;
                String fontName = null;
                boolean success = false;

                // The file removed is the cache path plus separator plus the cache's file name for
                // this item's font name.
                CachedFile cachedFile = FontCache.getInstance().getCachedFile(item.getFontName());

                if (cachedFile != null) {
                    fontPath = cachedFile.getPath();
                    fontName = cachedFile.getFileName();

                    File fontFile = new File(fontPath + File.separator + fontName);

                    if (fontFile != null) {
                        success = fontFile.delete();
                    }
                }

                // Only a successful delete clears the cache entry and switches the item back to
                // its download icon; a failed delete leaves the item and the cache unchanged.
                if (success) {
                    FontCache.getInstance().setCachedFile(item.getFontName(), null);

                    item.setDeleteVisible(false);
                    item.setDownloadIconVisible(true);

                    // clearChoices drops the grid's checked state, and selectedIndex of -1 records
                    // that no font is selected.
                    fontGridView.clearChoices();

                    selectedIndex = -1;
                    DialogManager.reset();
                    ignoreNextItemClick = false;

                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}

/*
 * Specializes the download list for cutout templates. Binding shows a template's description from
 * the cutout template manager when it has a non-empty one. A tap on a downloaded item yields an
 * intent that opens the library picker in the cutout crop view, carrying the template id and the
 * page to go back to.
 */
package com.renvivel.ycf.widgetpool.download;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutTemplateFactory;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutTemplateManager;

public class CutoutDownloadItemAdapter extends DownloadItemAdapter {
    public CutoutDownloadItemAdapter(Context context, int layoutResId, DataSource dataSource, DownloadManager downloadManager, CategoryType type) {
        super(context, layoutResId, dataSource, downloadManager, type);
    }

    @Override
    protected void onBindItem(long tid, DownloadItemView view) {
        CutoutTemplateManager cutoutTemplateManager = CutoutTemplateManager.getInstance();
        CutoutTemplateFactory.CutoutTemplate cutoutTemplate = cutoutTemplateManager.getTemplate(tid);
        // A null template means the manager has no entry for this id, so the description slot is
        // left blank.
        if (cutoutTemplate != null) {
            TextView desc = (TextView) view.findViewById(R.id.item_desc);
            boolean hasDesc = cutoutTemplate.hasDescription();
            if (hasDesc) {
                String itemDescription = cutoutTemplate.getDescription();
                if (itemDescription.length() > 0) {
                    desc.setText(itemDescription);
                    desc.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the description's space, so rows stay the
                    // same height.
                    desc.setVisibility(View.INVISIBLE);
                }
            } else {
                desc.setVisibility(View.INVISIBLE);
            }
        } else {
            view.findViewById(R.id.item_desc).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Intent createItemIntent(long tid) {
        StatusManager.getInstance().clearSelectedId();
        // CLEAR_TOP brings an existing instance of the target activity in the task forward and
        // removes the activities above it.
        Intent editIntent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        editIntent.putExtra("BaseActivity_CALLER", ViewName.extraDownloadPage);
        EditViewActivity.EditDownloadedExtra editExtra = new EditViewActivity.EditDownloadedExtra(tid, CategoryType.CUTOUT);
        editIntent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", editExtra);
        LibraryPickerActivity.State libState = new LibraryPickerActivity.State(ViewName.cutoutCropView);
        // The target is the library picker, started in the cutout crop view with the
        // downloaded-template extra attached; the base adapter then finishes the current activity.
        editIntent.setClass(context, LibraryPickerActivity.class);
        editIntent.putExtra("LibraryPickerActivity_STATE", libState);
        editIntent.putExtra("BaseActivity_BACK_TARGET", ViewName.extraDownloadPageCutout);
        return editIntent;
    }
}

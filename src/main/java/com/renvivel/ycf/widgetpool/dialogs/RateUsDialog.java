/*
 * Rate-us dialog whose title and trigger come from Mode. Each mode counts one kind of user action
 * in PreferenceHelper, and shouldShow checks that count against the mode's limit. Mode.show
 * records the showing, resets all three counters and opens the dialog. The rate button opens the
 * store and marks the app as rated when that succeeds.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.utility.StoreUtils;
import com.pf.common.utility.Log;

import app.dialogs.BaseDialog;

import java.util.Arrays;

/**
 * Rate us dialog
 */

public class RateUsDialog extends BaseDialog {
    private TextView titleView;
    /**
     * Fixed for each dialog; inside the dialog only its title is used.
     */
    private final Mode mode;

    private RateUsDialog(Activity activity, Mode mode) {
        super(activity, R.layout.rate_us_dialog);
        this.mode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        titleView = (TextView) findViewById(R.id.MessageDialogTitle);
        titleView.setText(mode.getTitleRes());

        laterButton = findViewById(R.id.MessageDialogButton2);
        rateButton = findViewById(R.id.MessageDialogButton1);

        laterButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Later only dismisses, leaving the counters and the shown count as
                        // Mode.show set them.
                        dismiss();
                    }
                });

        rateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // Dismissed first. When openInStore returns true, the rated flag is set,
                        // which makes shouldShow false for every mode from then on. Otherwise the
                        // joined log text reads "RateUsButton#onClickstartActivity exception".
                        if (StoreUtils.openInStore(getActivity())) {
                            PreferenceHelper.setRatedThisApp();
                        } else {
                            Log.e("BC_LOG", Joiner.on("").useForNull
                                    ("null").join(Arrays.asList("RateUsButton#onClick", "startActivity exception")));
                        }
                    }
                });
    }

    private View laterButton;
    private View rateButton;

    public enum Mode {
        /**
         * Each constant pairs a title string and a limit with its own PreferenceHelper counter.
         * FUN_CAM_PREVIEW and PHOTO_FUN_RESULT need 3 counts, and PHOTO_FUN_TEMPLATES needs 10.
         */
        FUN_CAM_PREVIEW(
                R.string.rate_us_dialog_title_fun_cam_preview,
                3){
            @Override
            boolean hasReachedLimit() {
                // The limit is reached once the count equals it. For example, after three
                // incrementCount calls the count is 3, and 3 >= 3 is true.
                return PreferenceHelper.getFunCamPreviewCount() >= getLimit();
            }

            @Override
            public void incrementCount() {
                PreferenceHelper.setFunCamPreviewCount(
                        PreferenceHelper.getFunCamPreviewCount() + 1);
            }
        },
        PHOTO_FUN_RESULT(
                R.string.rate_us_dialog_title_photo_fun_result,
                3) {
            @Override
            boolean hasReachedLimit() {
                return PreferenceHelper.getResultPageCount() >= getLimit();
            }

            @Override
            public void incrementCount() {
                PreferenceHelper.setResultPageCount(
                        PreferenceHelper.getResultPageCount() + 1);
            }
        },
        PHOTO_FUN_TEMPLATES(
                R.string.rate_us_dialog_title_photo_fun_templates,
                10) {
            @Override
            boolean hasReachedLimit() {
                return PreferenceHelper.getDownloadTemplateCount() >= getLimit();
            }

            @Override
            public void incrementCount() {
                PreferenceHelper.setDownloadTemplateCount(
                        PreferenceHelper.getDownloadTemplateCount() + 1);
            }
        },;

        private final int titleRes;
        private final int limit;

        Mode(int titleRes, int limit) {
            this.titleRes = titleRes;
            this.limit = limit;
        }

        abstract boolean hasReachedLimit();
        public abstract void incrementCount();

        public final int getTitleRes() {
            return titleRes;
        }

        public final int getLimit() {
            return limit;
        }

        /**
         * All four checks must hold: a non-China build, not yet rated, fewer than two earlier
         * showings, and this mode's count at its limit. Since show adds one to the shown count,
         * shouldShow allows at most two showings in total across all modes.
         */
        public final boolean shouldShow() {
            return !Globals.getInstance().getBuildConfig().isChinaBuild &&
                    !PreferenceHelper.hasRatedThisApp() &&
                    PreferenceHelper.getRateUsDialogShowedCount() < 2 &&
                    hasReachedLimit();
        }

        /**
         * Does not check shouldShow itself. It resets all three counters, not just this mode's, so
         * every mode counts up from zero again. For example, a result-page count of 2 becomes 0
         * when the preview mode shows.
         */
        public final void show(final Activity callerActivity) {
            PreferenceHelper.setRateUsDialogShowedCount(
                    PreferenceHelper.getRateUsDialogShowedCount() + 1);

            PreferenceHelper.setFunCamPreviewCount(0);
            PreferenceHelper.setResultPageCount(0);
            PreferenceHelper.setDownloadTemplateCount(0);

            new RateUsDialog(callerActivity, this)
                    .show();
        }
    }
}

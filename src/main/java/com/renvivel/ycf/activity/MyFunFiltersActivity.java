/*
 * Shows a four-column grid of fun-cam stickers from MyFunFiltersAdapter and lets the user
 * download, launch or delete them before handing control back to the fun camera. Tapping a
 * deletable item records its name and launches fun cam on its template at once. Tapping any other
 * item exports its image asynchronously and records the name only on success. The delete button
 * toggles an ItemActionUnit edit mode in which each deleted sticker's name moves to the deselected
 * list. Both name lists travel in the outgoing FunCamParams through applyArgs, whether the screen
 * is left by back press, right swipe or a launch.
 */
package com.renvivel.ycf.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvivel.ycf.Intents;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.binding.MyFunFiltersBinding;
import com.renvivel.ycf.clflurry.YCF_MyFunFiltersEvent;
import com.renvivel.ycf.clflurry.YCF_SettingEvent;
import com.renvivel.ycf.compat.BusyViewSession;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcam.FlingGestureListener;
import com.renvivel.ycf.funcam.FunCamParams;
import com.renvivel.ycf.funcam.FunCamStickerOrder;
import com.renvivel.ycf.funcam.MyFunFiltersAdapter;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.widgetpool.recyclerview.ItemActionUnit;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.ViewSet;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import w.SwipeRelativeLayout;
import app.dialogs.AlertDialog;
import app.dialogs.BackInterceptor;

public class MyFunFiltersActivity extends NewBaseActivity {

    /**
     * Names downloaded or launched in this session, in the order first marked and without
     * duplicates; the last entry picks the template that handleBackPress opens.
     */
    private final List<String> selectedNames = new ArrayList<>();
    /**
     * Names released in delete mode; markSelected and markDeselected keep this list and
     * selectedNames from sharing any name.
     */
    private final List<String> deselectedNames = new ArrayList<>();

    /**
     * Adapter position of the latest newly downloaded sticker, starting at 0; findPosition falls
     * back to it when a name is no longer in the adapter.
     */
    private int selectedPosition;

    private MyFunFiltersAdapter adapter;
    private ItemActionUnit selectionHelper;

    private MyFunFiltersBinding binding;

    /**
     * The failure dialog currently showing, or null; it is reset on dismiss, so at most one
     * failure dialog is up at a time.
     */
    private Dialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_my_fun_filters);

        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Toggles edit mode, then rebinds every cell for the new mode and logs the settings
        // operation.
        binding.deleteButton.setOnClickListener(getThrottle().throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionHelper.isEditMode()) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }

                adapter.notifyDataSetChanged();
                new YCF_SettingEvent.SettingOperationTracker(YCF_SettingEvent.Operation.MY_FUN_FILTERS).send();
            }
        }));

        binding.rootLayout.setSwipeListener(new SwipeRelativeLayout.SwipeListener() {
            @Override
            public boolean onSwipe(FlingGestureListener.Direction d) {
                // Only a right swipe is consumed, acting as back; other directions return false so
                // the layout can handle them.
                boolean caretaken = false;
                if (d == FlingGestureListener.Direction.RIGHT) {
                    onBackPressed();
                    caretaken = true;
                }

                return caretaken;
            }
        });

        // Order matters: setupAdapter creates selectionHelper, which the delete button needs, and
        // the adapter that setupRecyclerView attaches and starts auto-downloading.
        setupAdapter();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stay-start timestamp is set before the SHOW event is sent.
        YCF_MyFunFiltersEvent.setStayStart(System.currentTimeMillis());
        new YCF_MyFunFiltersEvent(YCF_MyFunFiltersEvent.Operation.SHOW).send();
        adapter.resumeAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        new YCF_MyFunFiltersEvent(YCF_MyFunFiltersEvent.Operation.LEAVE).send();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static ads-shown flag when the screen is destroyed.
        YCF_MyFunFiltersEvent.setAdsShown(false);
    }

    /**
     * If any sticker was downloaded, fun cam opens on the template of the latest one still kept;
     * otherwise it reuses the parameters this screen was started with.
     */
    @Override
    public void handleBackPress() {
        FunCamParams.Builder paramsBuilder;
        // The last selected name is mapped back to a position. For example, with selectedNames [a,
        // b] and b at position 3, fun cam opens item 3's template; if b is gone, selectedPosition
        // is used instead.
        if (!selectedNames.isEmpty())
            paramsBuilder = new FunCamParams.Builder(adapter.getTemplate(findPosition(selectedNames.get(selectedNames.size() - 1))));
        else {
            paramsBuilder = new FunCamParams.Builder(getIntent());
        }
        applyArgs(paramsBuilder);
        Intents.startFunCam(this, paramsBuilder.toIntent());
        overridePendingTransition(R.anim.slide_in_left_fast, R.anim.slide_out_right_fast);
        // The adapter is released before the activity finishes.
        finishWithSelection();
    }

    /**
     * Linear scan that returns the first position whose name equals the argument, or
     * selectedPosition if none matches; name must not be null.
     */
    private int findPosition(String name) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItemName(i))) {
                return i;
            }
        }
        return selectedPosition;
    }

    private void finishWithSelection() {
        adapter.release();
        finish();
    }

    private void applyArgs(FunCamParams.Builder builder) {
        // Re-reads the launch intent on each call, so the shift look index and start-as-video flag
        // of the original request carry over into every outgoing builder.
        FunCamParams params = new FunCamParams.Builder(getIntent()).build();
        builder
                .addDownloadedStickers(selectedNames)
                .addDeletedStickers(deselectedNames)
                .setShiftLookIndex(params.getShiftLookIndex())
        ;

        if (params.shouldStartAsVideo()) {
            builder.enableStartAsVideo();
        }
    }

    private void setupAdapter() {
        adapter = new MyFunFiltersAdapter(this);
        adapter.setClickActionForAll(new SelectableAdapter.ItemAction() {
            @Override
            public boolean perform(final SelectableAdapter.SelectableViewHolder h) {
                final int pos = h.getAdapterPosition();

                // Taps on a highlighted item are consumed without any action.
                if (adapter.isItemHighlighted(pos)) {
                    return true;
                }

                final String name = adapter.getItemName(pos);

                // Deletable items launch straight away; all other items are exported first and
                // only recorded once the export succeeds.
                if (adapter.isItemDeletable(pos)) {
                    YCF_MyFunFiltersEvent.trySessionSourceFromUri(name);
                    new YCF_MyFunFiltersEvent(YCF_MyFunFiltersEvent.Operation.STICK_CLICK).send();

                    markSelected(name);
                    launchSticker(pos);
                } else {
                    FutureCallbacks.addCallback(adapter.exportItemImage(binding.stickerRecyclerView, pos),
                            ActivityChecker.wrap(ActivityChecker.of(MyFunFiltersActivity.this), new AbstractFutureCallback<File>()
                            {
                                @Override
                                public void onSuccess(File file)
                                {
                                    YCF_MyFunFiltersEvent.trySessionSourceFromUri(name);
                                    new YCF_MyFunFiltersEvent(YCF_MyFunFiltersEvent.Operation.DOWNLOAD).send();

                                    // selectedPosition changes only the first time a name is
                                    // marked, so a repeated download does not move the fallback
                                    // position.
                                    if (!selectedNames.contains(name))
                                    {
                                        markSelected(name);
                                        selectedPosition = pos;
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    // Only two failures get a dialog: a ConnectException while no
                                    // network is available, or an IOException with 10 MB or less
                                    // free. Any other failure, such as a ConnectException while
                                    // the network is up, is dropped silently.
                                    if (alertDialog == null) {
                                        if (t instanceof ConnectException && !NetworkManager.isNetworkAvailable())
                                            showErrorDialog(R.string.network_not_available);
                                        else if (t instanceof IOException && CapacityUnit.MBS.convert(FileUtils2.getFreeSpace(), CapacityUnit.BYTES) <= 10)
                                            showErrorDialog(R.string.Message_Dialog_Disk_Ran_Out_Space);
                                    }
                                }

                                private void showErrorDialog(int messageResId) {
                                    alertDialog = new AlertDialog.Builder(MyFunFiltersActivity.this)
                                            .setMessageRes(messageResId)
                                            .setPositiveButton(R.string.dialog_Ok, null)
                                            .setPositiveButtonColor(getResources().getColor(R.color.no_network_dialog_ok))
                                            .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                                            .show();
                                    // Clearing the field on dismiss lets the next failure show a
                                    // dialog again.
                                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            alertDialog = null;
                                        }
                                    });
                                }
                            }));
                }

                return true;
            }

            // Opens fun cam on the tapped item's template with the session's name lists, then
            // finishes this screen.
            private void launchSticker(final int pos) {
                FunCamParams.Builder paramsBuilder = new FunCamParams.Builder(adapter.getTemplate(pos));
                applyArgs(paramsBuilder);
                Intents.startFunCam(MyFunFiltersActivity.this, paramsBuilder.toIntent());
                finishWithSelection();
            }
        });

        selectionHelper = new ItemActionUnit.Builder(this, adapter)
                .setActionView(binding.stickerRecyclerView)
                .setAction(new SelectableAdapter.ItemAction() {
                    @Override
                    public boolean perform(SelectableAdapter.SelectableViewHolder h) {
                        final int pos = h.getAdapterPosition();
                        boolean caretaken = false;
                        // Acts only while the activity is alive and the holder still has a
                        // position; otherwise it returns false and nothing is deleted.
                        if (ActivityChecker.of(MyFunFiltersActivity.this).isAlive() && pos != RecyclerView.NO_POSITION) {
                            // The sticker is taken out of the stored sticker order before the
                            // adapter item is released.
                            FunCamStickerOrder.deleteSticker(adapter.getItemName(pos));

                            removeSelection(h.getAdapterPosition());
                            caretaken = true;
                        }

                        return caretaken;
                    }

                    private void removeSelection(int pos) {
                        final String T = adapter.getItemName(pos);
                        final boolean ready = adapter.isItemReady(pos);

                        // Only ready items are released and recorded as deleted. An item that is
                        // not ready is left in place and ends edit mode.
                        if (ready) {
                            adapter.releaseItem(pos);
                            markDeselected(T);
                        }

                        //no more items ?
                        if (adapter.getItemCount() == 0
                                || !ready
                                || !adapter.hasSelection())
                        {
                            exitEditMode();
                        }

                        // Rebinds all cells after a deletion, whether or not edit mode ended.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setCallback(new ItemActionUnit.DeletionModeCallback() {
                    @Override
                    public void onStart() {
                        // The button label and colour follow the mode on both start and stop.
                        updateEditButton();
                    }

                    @Override
                    public void onStop() {
                        updateEditButton();
                    }
                }).build();

        // The busy indicator stays up until the templates future completes, with the back button
        // view attached to the session.
        final BusyViewSession busySession = (BusyViewSession) showBusyIndicator();
        busySession.attachViews(ViewSet.ofActivity(this, R.id.backBtn));
        busySession.attachDialog(new BackInterceptor() {
            @Override
            public boolean allowBack() {
                // Back pressed while busy closes the indicator and leaves the screen through
                // onBackPressed; returning false keeps the dialog from handling back itself.
                busySession.close();
                onBackPressed();
                return false;
            }
        });

        // Only completion matters: onComplete closes the busy session on success and on failure
        // alike.
        FutureCallbacks.addCallback(adapter.getTemplatesFuture(), new AbstractFutureCallback<List<StickerRecord>>() {
            @Override
            public void onSuccess(List<StickerRecord> result) {

            }

            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onComplete() {
                busySession.close();
            }
        });
    }

    private void setupRecyclerView() {
        final GridLayoutManager layoutManager = new GridLayoutManager(binding.stickerRecyclerView.getContext(), 4);
        layoutManager.setSmoothScrollbarEnabled(true);
        // Values are in pixels, as getDimension and widthPixels return them. For example, with a
        // 1080 px wide screen and 200 px stickers, spacing is (1080 - 800) / 5 = 56 px.
        final int stickerSize_dp = (int) getResources().getDimension(R.dimen.t67dp);
        final int screenWidth_dp = getResources().getDisplayMetrics().widthPixels;
        final int spacing = (screenWidth_dp - stickerSize_dp * 4) / 5;
        // The inset is half the difference between the two dimensions. For example, (242 - 200) /
        // 2 = 21 px is removed from each side of a cell.
        final int inset_dp = (int) (getResources().getDimension(R.dimen.t81dp) - stickerSize_dp) / 2;

        binding.stickerRecyclerView.addItemDecoration(new GridSpacingItemDecoration(4, spacing, inset_dp, inset_dp));

        binding.stickerRecyclerView.setLayoutManager(layoutManager);
        binding.stickerRecyclerView.setAdapter(adapter);

        // Auto-download starts only after the adapter is attached to the view.
        adapter.startAutoDownload(binding.stickerRecyclerView);
    }

    private void exitEditMode() {
        selectionHelper.stopEditMode();
        updateEditButton();
        binding.deleteButton.setTextColor(getResources().getColor(R.color.alert_dialog_text_default_color));
    }

    private void enterEditMode() {
        selectionHelper.startEditMode();
        updateEditButton();
    }

    private void updateEditButton() {
        final Resources res = getResources();
        // Shows Done while editing and Delete otherwise, with the highlight colour while editing.
        binding.deleteButton.setText(selectionHelper.isEditMode() ? R.string.action_done : R.string.action_delete_capital);
        binding.deleteButton.setTextColor(selectionHelper.isEditMode() ?
                res.getColor(R.color.alert_dialog_text_highlight_color) :
                res.getColor(R.color.alert_dialog_text_default_color));
    }

    /**
     * Idempotent: adding an already selected name changes nothing, and the name is taken off the
     * deselected list.
     */
    private void markSelected(String name) {
        if (!selectedNames.contains(name))
            selectedNames.add(name);
        if (deselectedNames.contains(name))
            deselectedNames.remove(name);
    }

    /**
     * Mirror of markSelected: the name leaves the selected list and is added to the deselected
     * list at most once.
     */
    private void markDeselected(String name) {
        if (selectedNames.contains(name))
            selectedNames.remove(name);
        if (!deselectedNames.contains(name))
            deselectedNames.add(name);
    }

    /**
     * Spaces grid cells so that each outer edge gets a full spacing and each gap between
     * neighbouring columns sums to spacing, with sideInset and verticalInset subtracted on every
     * side.
     */
    private final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;
        private final int sideInset;
        private final int verticalInset;

        GridSpacingItemDecoration(int spanCount, int spacing, int sideInset, int verticalInset) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.sideInset = sideInset;
            this.verticalInset = verticalInset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {
            final int column = parent.getChildAdapterPosition(view) % spanCount; // item column

            // For example, with spacing 56, 4 columns and inset 21, column 0 gets left 35 and
            // right -7, and column 1 gets left 21. Their shared gap is -7 + 21 = 14, which is 56 -
            // 2 * 21.
            outRect.left = spacing - column * spacing / spanCount - sideInset; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount - sideInset; // (column + 1) * ((1f / spanCount) * spacing)

            final int itemCount = adapter.getItemCount();
            final int itemPos = parent.getChildAdapterPosition(view);

            // The first row gets a full top spacing, and every other row gets half. For example,
            // 56 * 0.5 - 21 = 7.
            if (itemPos / spanCount == 0) {
                outRect.top = spacing - verticalInset;
            } else {
                outRect.top = (int) (spacing * 0.5f) - verticalInset;
            }

            // Full bottom spacing goes to positions whose row index equals (itemCount - 1) / spanCount.
            // For example, with 10 items in four columns that is positions 8 and 9.
            if (itemPos / spanCount == (itemCount - 1) / spanCount) {
                outRect.bottom = spacing - verticalInset;
            } else {
                outRect.bottom = (int) (spacing * 0.5f) - verticalInset;
            }
        }
    }
}

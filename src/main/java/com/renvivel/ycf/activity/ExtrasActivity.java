/*
 * Shows the Extras menu, which opens download pages for five content categories and returns to the
 * camera home screen. onCreate finds the five item views and the back button, attaches a click
 * listener to each, and registers the activity as a NetworkManager status listener; onDestroy
 * removes that listener. Every click first disables all six clickable views so a second tap cannot
 * start another screen, and onResume enables them again. The "new" badges are fully recomputed in
 * onResume, while onStatusChanged can only switch badges on. The on-screen back button and the
 * back key both lead to navigateBack.
 */
package com.renvivel.ycf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.moreview.ExtrasItemView;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.utility.ViewName;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.UUID;

public class ExtrasActivity
extends BaseActivity implements NetworkManager.StatusListener {
    /**
     * Holds StatusManager's fully qualified class name, assigned once in the static initializer.
     */
    private static final String statusManagerClassName;
    /**
     * A random UUID made once when the class is initialized, so every instance of this activity in
     * the same process shares the same value.
     */
    public static final UUID instanceId;
    private ExtrasItemView collageItem;
    private ExtrasItemView frameItem;
    private ExtrasItemView effectItem;
    private ExtrasItemView sceneItem;
    private ExtrasItemView bubbleTextItem;
    private View backButtonContainer;
    private View.OnClickListener collageClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            // Disabling the items first keeps a quick second tap from starting another activity
            // before this one appears; onResume enables them again.
            ExtrasActivity.this.setItemsClickable(false);
            // Only the collage path clears the pending flag in Globals before it leaves.
            Globals.getInstance().setPendingFlag(false);
            // Collages and frames open the category screen, while presets, imagechefs and bubbles
            // open ExtraDownloadActivity directly.
            Intent intent = new Intent(ExtrasActivity.this.getApplicationContext(), ExtraDownloadCategoryActivity.class);
            intent.putExtra("type", "collages");
            ExtrasActivity.this.startActivity(intent);
        }
    };
    private View.OnClickListener frameClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            ExtrasActivity.this.setItemsClickable(false);
            Intent intent = new Intent(ExtrasActivity.this.getApplicationContext(), ExtraDownloadCategoryActivity.class);
            // The "type" extra tells the category screen which content to list; each listener sets
            // a different string.
            intent.putExtra("type", "frames");
            ExtrasActivity.this.startActivity(intent);
        }
    };
    private View.OnClickListener presetClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            ExtrasActivity.this.setItemsClickable(false);
            Intent intent = new Intent(ExtrasActivity.this.getApplicationContext(), ExtraDownloadActivity.class);
            // Tapping the effect item asks for the "presets" type.
            intent.putExtra("type", "presets");
            ExtrasActivity.this.startActivity(intent);
        }
    };
    private View.OnClickListener imageChefClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            ExtrasActivity.this.setItemsClickable(false);
            Intent intent = new Intent(ExtrasActivity.this.getApplicationContext(), ExtraDownloadActivity.class);
            // Tapping the scene item asks for the "imagechefs" type.
            intent.putExtra("type", "imagechefs");
            ExtrasActivity.this.startActivity(intent);
        }
    };
    private View.OnClickListener bubbleClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            ExtrasActivity.this.setItemsClickable(false);
            Intent intent = new Intent(ExtrasActivity.this.getApplicationContext(), ExtraDownloadActivity.class);
            intent.putExtra("type", "bubbles");
            ExtrasActivity.this.startActivity(intent);
        }
    };
    private View.OnClickListener backClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            // Items are disabled here too, so no item click can start a screen while the back
            // navigation runs.
            ExtrasActivity.this.setItemsClickable(false);
            ExtrasActivity.this.navigateBack();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be inflated before any findViewById call below can find the items.
        this.setContentView(R.layout.activity_extras);
        StatusManager.getInstance().setViewName(ViewName.extrasPage);
        // onPause sets the current view to extrasPage and onResume resets it to null, so a match
        // here means an Extras page was paused and not resumed; in that case any pending fragment
        // is dropped.
        if (Globals.getInstance().getCurrentView() == ViewName.extrasPage) {
            StatusManager.getInstance().clearPendingFragment();
        }
        this.collageItem = (ExtrasItemView)this.findViewById(R.id.extrasCollageItem);
        this.frameItem = (ExtrasItemView)this.findViewById(R.id.extrasFrameItem);
        this.effectItem = (ExtrasItemView)this.findViewById(R.id.extrasEffectItem);
        this.sceneItem = (ExtrasItemView)this.findViewById(R.id.extrasSceneItem);
        this.bubbleTextItem = (ExtrasItemView)this.findViewById(R.id.extrasBubbleTextItem);
        // The title and the back icon are set only when the layout contains the shared top bar.
        View view = this.findViewById(R.id.general_top_bar);
        if (view != null) {
            this.backButtonContainer = view.findViewById(R.id.topToolBarBackBtnContainer);
            TextView textView = (TextView)view.findViewById(R.id.moduleTitle);
            textView.setText(R.string.more_extra);
            // The back container is looked up by the same id and cast to ImageView, so in this
            // layout it must be an ImageView to get the home icon.
            ImageView imageView = (ImageView)view.findViewById(R.id.topToolBarBackBtnContainer);
            imageView.setImageResource(R.drawable.image_selector_camera_gohome_btn);
        }
        this.collageItem.setOnClickListener(this.collageClickListener);
        this.frameItem.setOnClickListener(this.frameClickListener);
        // The effect item maps to presets and the scene item maps to imagechefs, the same pairing
        // used in both badge methods.
        this.effectItem.setOnClickListener(this.presetClickListener);
        this.sceneItem.setOnClickListener(this.imageChefClickListener);
        this.bubbleTextItem.setOnClickListener(this.bubbleClickListener);
        this.backButtonContainer.setOnClickListener(this.backClickListener);
        // A missing Play Services install is only logged when push is on and the alternative push
        // path is off; the screen still loads.
        if (Globals.pushEnabled && !Globals.baiduPushEnabled && !NetworkManager.isGooglePlayServicesAvailable(this)) {
            Log.e("BC_LOG", "No Google Play Services.");
        }
        Log.info("BC_LOG", "initNetworkManager");
        // First call makes sure the network manager is initialized
        NetworkManager.getInstance();
        // A null result is possible as far as this code knows, so the listener is added only when
        // a manager exists.
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.addStatusListener(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.info("BC_LOG", "[onDestroy]");
        // Removing the listener before the activity is torn down stops the manager from calling
        // onStatusChanged on a destroyed screen.
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.removeStatusListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.info("BC_LOG", "[onStart]");
        super.onStart();
        // The view name is set again here because onCreate does not run when the activity is only
        // restarted.
        StatusManager.getInstance().setViewName(ViewName.extrasPage);
        StatusManager.getInstance().setAutoApply(true);
    }

    @Override
    protected void onResume() {
        Log.info("BC_LOG", "[onResume]");
        super.onResume();
        // Clearing the current view means the check in onCreate only matches after a pause that
        // was never followed by a resume.
        Globals.getInstance().setCurrentView(null);
        // Re-enables the items that a click disabled before it started another screen.
        this.setItemsClickable(true);
        // Badges are refreshed each time the screen comes back, since a visited download page may
        // have changed what is new.
        this.updateNewBadges();
    }

    @Override
    protected void onPause() {
        Log.info("BC_LOG", "[onPause]");
        Globals.getInstance().setCurrentView(ViewName.extrasPage);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // useForNull keeps a null part from failing the join, and the intent is turned into text
        // through Globals.toStringSafe.
        Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[onActivityResult] requestCode: ", String.valueOf(requestCode), ", resultCode: ", String.valueOf(resultCode), ", data: ", Globals.toStringSafe(intent))));
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The first press starts tracking so that onKeyUp sees
        // isTracking(); auto-repeats fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            keyEvent.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Only a back press that was tracked from its first down event and not cancelled counts,
        // and only when no fragment is on the back stack; otherwise super handles the key, for
        // example to pop a fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.getFragmentManager().getBackStackEntryCount() == 0 && keyEvent.isTracking() && !keyEvent.isCanceled()) {
            this.navigateBack();
            return true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean goBack() {
        // Goes to the camera home class with its launcher animation turned off, then finishes this
        // activity so it is not left in the task.
        Intent intent = new Intent(this.getApplicationContext(), Globals.getFunCamClass());
        intent.putExtra("ShowLauncherAnimation", false);
        this.startActivity(intent);
        this.finish();
        // The top and bottom slide animations replace the default transition for this start and
        // finish.
        this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        return true;
    }

    /**
     * Clears the Extras badge itself because the user is now on this page, then sets each item's
     * icon to VISIBLE or INVISIBLE from its own badge type; INVISIBLE keeps the icon's space in
     * the layout.
     */
    private void updateNewBadges() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            NewBadgeState newBadgeState = networkManager.getNewBadgeState();
            newBadgeState.clearItemNew(NewBadgeState.BadgeItemType.ExtrasItem);
            if (this.collageItem != null) {
                if (newBadgeState.isItemNew(NewBadgeState.BadgeItemType.CollageItem)) {
                    this.collageItem.setNewIconVisibility(View.VISIBLE);
                } else {
                    this.collageItem.setNewIconVisibility(View.INVISIBLE);
                }
            }
            if (this.frameItem != null) {
                if (newBadgeState.isItemNew(NewBadgeState.BadgeItemType.FrameItem)) {
                    this.frameItem.setNewIconVisibility(View.VISIBLE);
                } else {
                    this.frameItem.setNewIconVisibility(View.INVISIBLE);
                }
            }
            if (this.effectItem != null) {
                if (newBadgeState.isItemNew(NewBadgeState.BadgeItemType.EffectItem)) {
                    this.effectItem.setNewIconVisibility(View.VISIBLE);
                } else {
                    this.effectItem.setNewIconVisibility(View.INVISIBLE);
                }
            }
            if (this.sceneItem != null) {
                // The scene item's badge follows the ImageChefItem type.
                if (newBadgeState.isItemNew(NewBadgeState.BadgeItemType.ImageChefItem)) {
                    this.sceneItem.setNewIconVisibility(View.VISIBLE);
                } else {
                    this.sceneItem.setNewIconVisibility(View.INVISIBLE);
                }
            }
            if (this.bubbleTextItem != null) {
                if (newBadgeState.isItemNew(NewBadgeState.BadgeItemType.BubbleItem)) {
                    this.bubbleTextItem.setNewIconVisibility(View.VISIBLE);
                } else {
                    this.bubbleTextItem.setNewIconVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Applies to all five items and the back container; it is called with false by every click
     * listener and with true in onResume.
     */
    private void setItemsClickable(boolean clickable) {
        this.collageItem.setClickable(clickable);
        this.frameItem.setClickable(clickable);
        this.effectItem.setClickable(clickable);
        this.sceneItem.setClickable(clickable);
        this.bubbleTextItem.setClickable(clickable);
        this.backButtonContainer.setClickable(clickable);
    }

    // Shows the "new" icons only while the activity is still usable
    @Override
    public void onStatusChanged() {
        // Skipped once the activity is no longer alive, so no view work is done for a closed
        // screen. Badges are only switched on here and never hidden; hiding happens in
        // updateNewBadges on the next resume.
        if (ActivityChecker.of(this).isAlive()) {
            // Reads badge state through MoreViewHelper rather than the NewBadgeState object used
            // in updateNewBadges.
            if (this.collageItem != null && MoreViewHelper.isItemNew(NewBadgeState.BadgeItemType.CollageItem)) {
                this.collageItem.setNewIconVisibility(View.VISIBLE);
            }
            if (this.frameItem != null && MoreViewHelper.isItemNew(NewBadgeState.BadgeItemType.FrameItem)) {
                this.frameItem.setNewIconVisibility(View.VISIBLE);
            }
            if (this.effectItem != null && MoreViewHelper.isItemNew(NewBadgeState.BadgeItemType.EffectItem)) {
                this.effectItem.setNewIconVisibility(View.VISIBLE);
            }
            if (this.sceneItem != null && MoreViewHelper.isItemNew(NewBadgeState.BadgeItemType.ImageChefItem)) {
                this.sceneItem.setNewIconVisibility(View.VISIBLE);
            }
            if (this.bubbleTextItem != null && MoreViewHelper.isItemNew(NewBadgeState.BadgeItemType.BubbleItem)) {
                this.bubbleTextItem.setNewIconVisibility(View.VISIBLE);
            }
        }
    }

    static {
        // Both static fields are set once, the first time the class is loaded.
        statusManagerClassName = StatusManager.class.getName();
        instanceId = UUID.randomUUID();
    }

}

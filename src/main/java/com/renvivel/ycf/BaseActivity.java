package com.renvivel.ycf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.model.network.NetworkApp;
import com.renvivel.model.Model;
import com.renvivel.ycf.utility.StorageMonitor;
import com.renvivel.ycf.utility.StoreUtils;

import app.dialogs.AlertDialog;

/**
 * Base of the older screens: the navigation steps (back, up, home, leave) that the screens
 * override, the stopped and destroyed state that dialogs check, and the server's app info.
 */
public class BaseActivity extends Activity
{
    /** The init reply, parsed as app info by InitTask. */
    public static NetworkApp.AppResult appResult;

    /** The upgrade info that the last checkUpgrade read from appResult. */
    public static final UpgradeStatus upgradeStatus = new UpgradeStatus();

    public static final class UpgradeStatus
    {
        public NetworkApp.UpgradeInfo upgradeInfo;
    }

    private boolean stopped;
    private boolean destroyed;
    /** Answers a storage eject while this screen is in front, as NewBaseActivity screens do. */
    private final NewBaseActivity.Support storageSupport = new NewBaseActivity.Support(this);

    /** Every screen, old and new, passes here from its onCreate. */
    public static void initActivity(Activity activity)
    {
        Globals.getInstance().setActivity(activity);
    }

    /**
     * Reads the upgrade info of the init reply and, when Globals.shouldUpgrade agrees, offers the
     * new version in the store.
     */
    public static void checkUpgrade(final Activity activity)
    {
        if (appResult == null)
        {
            return;
        }
        upgradeStatus.upgradeInfo = Model.modelFromJsonString(NetworkApp.UpgradeInfo.class, appResult.upgradeInfo);
        if (Globals.shouldUpgrade(upgradeStatus.upgradeInfo))
        {
            new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.upgrade_available))
                .setPositiveButton(R.string.dialog_Ok, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        StoreUtils.openInStore(activity);
                    }
                })
                .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initActivity(this);
        Globals.registerActivity(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StorageMonitor.getInstance().setListener(storageSupport);
    }

    @Override
    protected void onPause()
    {
        StorageMonitor.getInstance().setListener(null);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        stopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        Globals.unregisterActivity(this);
        super.onDestroy();
    }

    public boolean isActivityDestroyed()
    {
        return destroyed;
    }

    public boolean isActivityStopped()
    {
        return stopped;
    }

    /** The back step: a back target or the previous screen when the intent names one, else leave. */
    public boolean navigateBack()
    {
        if (goBackToTarget() || returnToPreviousActivity())
        {
            finish();
            return true;
        }
        return goBack();
    }

    public boolean goBack()
    {
        return leaveActivity();
    }

    public boolean navigateUp()
    {
        return navigateBack();
    }

    public boolean leaveActivity()
    {
        finish();
        return true;
    }

    /** Opens the target that the intent's BaseActivity_BACK_TARGET names; false when there is none. */
    public boolean goBackToTarget()
    {
        return false;
    }

    public boolean returnToPreviousActivity()
    {
        return false;
    }

    public boolean returnToHome()
    {
        startActivity(new Intent(getApplicationContext(), Globals.getFunCamClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    public boolean goToLibraryPicker()
    {
        return false;
    }

    public boolean openSettings()
    {
        return false;
    }

    /** Work to run once the screen is back; none by default. */
    public Runnable getPendingRunnable()
    {
        return null;
    }
}

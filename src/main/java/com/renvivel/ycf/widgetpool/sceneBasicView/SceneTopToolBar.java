/*
 * Runs the scene screen's top bar. It inflates the bar, sets the title, hides the back, apply and
 * export controls, and routes their clicks to the hosting SceneActivity and its current
 * SceneBasicFragment. Apply and export both require StatusManager to be ready, and each keeps a
 * boolean flag so repeated taps can't start the same work twice. Export shows a ResultPageDialog
 * first, then asks the fragment to export, and updates or dismisses the dialog from the result
 * callback on the main thread. Views are looked up and listeners attached in onActivityCreated,
 * and the listeners are detached again in onDestroyView.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.flurry.SourceName;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.dialogs.ResultPageDialog;

public class SceneTopToolBar extends Fragment implements NetworkManager.StatusListener
{
    /**
     * True from an accepted export tap until the result dialog reports dismissal, so quick
     * repeated taps cannot stack a second dialog.
     */
    private boolean dialogShowing = false;
    private View exportButton;
    private android.view.View.OnClickListener exportClickListener = new android.view.View.OnClickListener()
    {
        // One listener instance is shared by every result dialog; it clears the flag when the
        // dialog closes so export can be tapped again.
        private android.content.DialogInterface.OnDismissListener dismissListener = new android.content.DialogInterface.OnDismissListener()
                                                                                  {
                                                                                      @Override
                                                                                      public void onDismiss(DialogInterface dialog)
                                                                                      {
                                                                                          dialogShowing = false;
                                                                                      }
                                                                                  };

        public void onClick(View v)
        {
            StatusManager sm = StatusManager.getInstance();
            if (sm.isReady() && !dialogShowing)
            {
                dialogShowing = true;
                final ResultPageDialog resultDialog = new ResultPageDialog();
                resultDialog.setSourceName(SourceName.Scene);
                resultDialog.setOnDismissListener(dismissListener);
                // The dialog goes on screen before the export starts, so it is already shown while
                // the fragment works and can take the result later.
                DialogManager.showDialogFragment(getFragmentManager(), resultDialog, "ResultPageDialog");
                // Assumes the activity is a SceneActivity whose current fragment is a
                // SceneBasicFragment; otherwise these casts throw ClassCastException.
                SceneBasicFragment fragment = (SceneBasicFragment) ((SceneActivity) getActivity()).getCurrentFragment();
                fragment.exportTemplate(new SceneBasicFragment.ResultCallback()
                {
                    public void onResult(final boolean saved)
                    {
                        // Posting keeps every dialog update on the main thread, whatever thread
                        // delivers the result.
                        Globals.postToMainThread(new Runnable()
                        {
                            public void run()
                            {
                                if (saved)
                                {
                                    resultDialog.onImageSaved(Globals.getInstance().getSavedTime());
                                }
                                else
                                {
                                    resultDialog.dismiss();
                                }
                            }
                        });
                    }
                });
            }
        }
    };
    private View disablePanel;
    /**
     * Set when an apply is accepted and not cleared anywhere in this class, so further apply taps
     * are ignored once applying has begun.
     */
    private boolean applyInProgress = false;
    private android.view.View.OnClickListener applyClickListener = new android.view.View.OnClickListener()
                                                                 {
                                                                     public void onClick(View v)
                                                                     {
                                                                         startApply();
                                                                     }
                                                                 };
    private View rootView;
    private ImageView applyButton;
    private View backButtonContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_top_bar, container, false);
        return rootView;
    }

    /**
     * initViews must run before registerListeners, because registerListeners uses the fields that
     * initViews fills.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initViews();
        registerListeners();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Listeners are removed before the view is torn down, so NetworkManager no longer holds this
     * fragment.
     */
    @Override
    public void onDestroyView()
    {
        unregisterListeners();
        super.onDestroyView();
    }

    /**
     * Back, apply and export start out INVISIBLE, which keeps their space in the layout.
     */
    private void initViews()
    {
        backButtonContainer = rootView.findViewById(R.id.topToolBarBackBtnContainer);
        exportButton = rootView.findViewById(R.id.topToolBarExportBtn);
        applyButton = (ImageView) rootView.findViewById(R.id.topToolBarApplyBtnContainer);
        disablePanel = rootView.findViewById(R.id.disablePanel);

        TextView tv = (TextView) rootView.findViewById(R.id.moduleTitle);
        tv.setText(R.string.common_Scene);
        tv.setCompoundDrawables(null, null, null, null);
        if (backButtonContainer != null)
            backButtonContainer.setVisibility(View.INVISIBLE);
        if (applyButton != null)
            applyButton.setVisibility(View.INVISIBLE);
        if (exportButton != null)
            exportButton.setVisibility(View.INVISIBLE);
    }

    /**
     * getActivity returns null once the fragment is detached, so a late callback does nothing
     * instead of throwing.
     */
    public void leaveScene()
    {
        Activity activity = getActivity();
        if (activity != null)
            ((SceneActivity) activity).exitScene();
    }

    /**
     * The scene is left whatever result the callback reports.
     */
    public void startApply()
    {
        StatusManager sm = StatusManager.getInstance();
        if (sm.isReady() && !applyInProgress)
        {
            applyInProgress = true;
            SceneBasicFragment fragment = (SceneBasicFragment) ((SceneActivity) getActivity()).getCurrentFragment();
            fragment.applyScene(new SceneBasicFragment.ResultCallback()
            {
                @Override
                public void onResult(boolean result)
                {
                    leaveScene();
                }
            });
        }
    }

    /**
     * Back path: turns off StatusManager auto-apply, then leaves the scene; does nothing while
     * StatusManager isn't ready.
     */
    public void exitScene()
    {
        StatusManager sm = StatusManager.getInstance();
        if (sm.isReady())
        {
            sm.setAutoApply(false);
            leaveScene();
        }
    }

    private void registerListeners()
    {
        backButtonContainer.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                exitScene();
            }
        });
        applyButton.setOnClickListener(applyClickListener);
        exportButton.setOnClickListener(exportClickListener);

        // A null NetworkManager instance is tolerated and the listener is then not added;
        // unregisterListeners makes the same check.
        NetworkManager nm = NetworkManager.getInstance();
        if (nm != null)
            nm.addStatusListener(this);
    }

    private void unregisterListeners()
    {
        backButtonContainer.setOnClickListener(null);
        applyButton.setOnClickListener(null);
        exportButton.setOnClickListener(null);

        NetworkManager nm = NetworkManager.getInstance();
        if (nm != null)
            nm.removeStatusListener(this);
    }

    /**
     * Required by NetworkManager.StatusListener; status changes have no effect on this bar.
     */
    @Override
    public void onStatusChanged()
    {
    }

    /**
     * INVISIBLE rather than GONE, so the panel keeps its space; a no-op before initViews has run.
     */
    public void setDisablePanelVisible(boolean visible)
    {
        if (disablePanel != null)
            disablePanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}

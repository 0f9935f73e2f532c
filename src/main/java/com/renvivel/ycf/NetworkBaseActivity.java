/*
 * Base activity that adds network-related UI helpers for its subclasses. On creation, it persists
 * GetStatusTask's cache when the stored language code no longer matches the current locale.
 * showWaitingCursor inflates a single overlay into the dialogContainer view and returns a
 * BusySession whose close() removes it, so the layout must contain dialogContainer. The no-network
 * dialog finishes the activity when dismissed. The error dialog's Retry button forwards to
 * getRetryListener, which subclasses override.
 */
package com.renvivel.ycf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialogs.AlertDialog;

import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusTask;

public class NetworkBaseActivity extends BaseActivity
{
    private View waitingView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no stored code the default "" is compared, which differs from any non-empty current
        // locale.
        if (!PreferenceHelper.getLanguageCode(this, "").equals(LocaleHelper.getCurrentLocale()))
        {
            GetStatusTask.persistCache();
        }
    }

    public BusySession showWaitingCursor()
    {
        // Only one overlay exists at a time. Repeated calls return new closers that share it; the
        // first close removes it and later closes do nothing.
        if (waitingView == null)
        {
            ViewGroup rootView = (ViewGroup) findViewById(R.id.dialogContainer);
            waitingView = LayoutInflater.from(this).inflate(R.layout.waiting_cursor_dialog, rootView, false);
            rootView.addView(waitingView);
            // A clickable container consumes touches that its children do not handle, blocking the
            // screen underneath while waiting.
            rootView.setClickable(true);
        }
        return new WaitingCursorCloser();
    }

    public void showNetworkUnavailableDialog()
    {
        new AlertDialog.Builder(this)
                .setMessageRes(R.string.network_not_available)
                .setPositiveButton(R.string.dialog_Ok, null)
                .setPositiveButtonColor(Globals.getInstance().getResources().getColor(R.color.no_network_dialog_ok))
                .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                .show().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });
    }

    public void showErrorDialog(final String errorMsg)
    {
        new AlertDialog.Builder(this)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.more_retry, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        View.OnClickListener retryListener = getRetryListener();
                        if (retryListener != null)
                        {
                            // The listener gets a null view, so implementations must not use their
                            // View argument.
                            retryListener.onClick(null);
                        }
                    }
                })
                .setPositiveButtonColor(Globals.getInstance().getResources().getColor(R.color.no_network_dialog_ok))
                .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                .show();
    }

    protected View.OnClickListener getRetryListener()
    {
        // The default null means Retry triggers no further action.
        return null;
    }

    private class WaitingCursorCloser implements BusySession
    {
        @Override
        public void close()
        {
            if (waitingView != null)
            {
                ViewGroup rootView = (ViewGroup) findViewById(R.id.dialogContainer);
                // removeAllViews clears every child of the container, not only the waiting view.
                rootView.removeAllViews();
                rootView.setClickable(false);
                waitingView = null;
            }
        }
    }
}

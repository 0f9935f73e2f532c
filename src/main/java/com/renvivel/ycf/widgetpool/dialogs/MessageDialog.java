/*
 * Fragment that shows a message with up to two text buttons, all set through configure and applied
 * to the inflated views in onStart. configure must run before the fragment starts, because onStart
 * reads only the stored fields. onDestroyView drops the view references again.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;

public class MessageDialog extends Fragment {

    private Context context;

    /**
     * Starts empty, so a fragment started without configure clears the layout's text. A null
     * message instead leaves the layout's text in place.
     */
    private String message = "";

    private String button1Text;
    private String button2Text;

    private View.OnClickListener button1Listener;
    private View.OnClickListener button2Listener;

    /**
     * Zero means keep the layout's text color. Any other value is passed to
     * Globals.getColorCompat.
     */
    private int button1TextColor = 0;
    private int button2TextColor = 0;

    private View rootView;
    private TextView messageView;
    private TextView button1View;
    private TextView button2View;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_dialog, container, false);
        messageView = (TextView) rootView.findViewById(R.id.MessageDialogText);
        button1View = (TextView) rootView.findViewById(R.id.MessageDialogButton1);						
        button2View = (TextView) rootView.findViewById(R.id.MessageDialogButton2);						

        return rootView;
    }

    /**
     * Runs on every start, so values from a later configure call take effect on the next start.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (message != null) {
            messageView.setText(message);
        }

        // True when either text is null, so a lone visible button gets the single-button
        // background. For example, button1Text "OK" with button2Text null hides button2 and gives
        // button1 dialog_button_one. When both texts are null, both buttons are hidden.
        boolean oneButtonOnly = button1Text == null || button2Text == null;
        
        if (null != button1View) {
            button1View.setVisibility(button1Text != null ? View.VISIBLE : View.GONE);
            if (null != button1Text) {
                button1View.setText(button1Text);
                button1View.setOnClickListener(button1Listener);
                if (0 != button1TextColor)
                    button1View.setTextColor(Globals.getColorCompat(button1TextColor));
            }
            if(null != button1Text && oneButtonOnly) {
            	button1View.setBackgroundResource(R.drawable.dialog_button_one);							
            }
        }
        if (null != button2View) {
            button2View.setVisibility(button2Text != null ? View.VISIBLE : View.GONE);
            if (null != button2Text) {
                button2View.setText(button2Text);
                button2View.setOnClickListener(button2Listener);
                if (0 != button2TextColor)
                    button2View.setTextColor(Globals.getColorCompat(button2TextColor));
            }                                      
            if(null != button2Text && oneButtonOnly) {
            	button2View.setBackgroundResource(R.drawable.dialog_button_one);							
            }																								
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are cleared before the view fields are nulled, so the released views no longer
        // hold the caller's listeners.
        button1View.setOnClickListener(null);
        button2View.setOnClickListener(null);
        rootView = null;
        messageView = null;
        button1View = button2View = null;
    }

    /**
     * Arguments arrive with button2 first, then button1. A null text hides that button when the
     * fragment next starts.
     */
    public void configure(Context context, String message, String button2Text, View.OnClickListener button2Listener, int button2TextColor, String button1Text, View.OnClickListener button1Listener, int button1TextColor) {
        this.context = context;
        this.message = message;
        this.button1Text = button1Text;
        this.button2Text = button2Text;
        this.button1Listener = button1Listener;
        this.button2Listener = button2Listener;
        this.button1TextColor = button1TextColor;
        this.button2TextColor = button2TextColor;
    }

}

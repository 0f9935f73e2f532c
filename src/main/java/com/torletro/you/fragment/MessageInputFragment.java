/*
 * Inflates the message input bar. When the send button is tapped, it hands the typed text to the
 * registered listener as a "sendText" action and then empties the field. The listener must be set
 * through setMessageInputListener; without one, taps are ignored and the text stays in the field.
 */
package com.torletro.you.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torletro.you.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The text input bar; its send button reports a "sendText" action with the "text". With
 * "enableEmptyInput" an empty text is sent too.
 */
public class MessageInputFragment extends Fragment {

    public interface MessageInputListener {
        void onMessageInputAction(String actionType, Map<String, Object> data);
    }

    private MessageInputListener listener;

    public void setMessageInputListener(MessageInputListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.u_fragment_message_input, container, false);
        final EditText input = (EditText) view.findViewById(R.id.messageInputEditText);
        // Read once when the view is made. With no arguments bundle the flag is false, so
        // whitespace-only text is not sent.
        final boolean enableEmpty = getArguments() != null && getArguments().getBoolean("enableEmptyInput", false);
        view.findViewById(R.id.messageSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Both conditions must hold. Text that trims to empty passes only with
                // enableEmpty, and the text sent is untrimmed, so "  hi " goes out exactly as
                // typed.
                if ((enableEmpty || !text.trim().isEmpty()) && listener != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("text", text);
                    listener.onMessageInputAction("sendText", data);
                    // Cleared only after the text was handed off, so a refused send keeps what the
                    // user typed.
                    input.setText("");
                }
            }
        });
        return view;
    }
}

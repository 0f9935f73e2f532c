package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.SearchFragment;

/** The search screen: a keyword box, and the posts that the keyword finds. */
public class PfSearchActivity extends BaseArcMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_search);
        initTopBar(getIntent().getStringExtra("SearchKeyword"));
        final EditText box = (EditText) findViewById(R.id.bc_search_keyword);
        box.setText(getIntent().getStringExtra("SearchKeyword"));
        box.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search(box.getText().toString().trim());
                return true;
            }
            return false;
        });
        if (savedInstanceState == null && getIntent().getStringExtra("SearchKeyword") != null) {
            search(getIntent().getStringExtra("SearchKeyword"));
        }
    }

    /** The results of the keyword replace those shown. */
    private void search(String keyword) {
        if (keyword.isEmpty()) {
            return;
        }
        getIntent().putExtra("SearchKeyword", keyword);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_panel, new SearchFragment()).commit();
    }

    /** Whether the screen was opened to pick a post, which it returns instead of opening it. */
    public boolean hasPendingResult() {
        return getCallingActivity() != null;
    }
}

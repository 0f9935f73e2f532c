/*
 * A dialog fragment showing legal and license information: it sets the toolbar title, closes
 * itself from the back button, and loads a bundled HTML page from the assets into a WebView.
 */
package com.renvivel.ycf.widgetpool.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.R;

public class AboutLegalDialog extends ConfigurableDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params declared on the root element are not
        // applied.
        return inflater.inflate(R.layout.about_legal_dialog, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so getView() returns the inflated layout
        // here.
        View view = getView();

        TextView moduleTitle = (TextView) view.findViewById(R.id.moduleTitle);
        moduleTitle.setText(R.string.about_page_legal_information);

        view.findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WebView legalWebView = (WebView) view.findViewById(R.id.legalWebView);
        legalWebView.setHorizontalScrollBarEnabled(false);
        legalWebView.loadUrl("file:///android_asset/license/Licenses.html");
    }
}

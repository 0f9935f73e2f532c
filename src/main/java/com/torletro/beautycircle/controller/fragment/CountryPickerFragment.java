/*
 * Shows a searchable country list inside a dialog fragment. The argument bundle decides whether
 * the search bar, the current-country label and the back button are shown. onActivityCreated first
 * applies that visibility. It then builds a LocaleAdapter seeded with the pre-activated country
 * code and wires search edits to the adapter's filter and list taps to selectCountry. The adapter
 * owns the selection and the label mirrors it. getArguments() must be non-null, because both
 * createAdapter and applyViewVisibility read from it without a check.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.BcDialogFragment;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.LocaleAdapter;
import com.torletro.beautycircle.model.CountryItem;

public class CountryPickerFragment extends BcDialogFragment {

    /**
     * Argument keys read by createAdapter and applyViewVisibility; a boolean key missing from the
     * bundle reads as false, so that view is hidden.
     */
    static final String BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE = "BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE";
    static final String BUNDLE_KEY_SHOW_SEARCH_BAR = "BUNDLE_KEY_SHOW_SEARCH_BAR";
    static final String BUNDLE_KEY_SHOW_CURRENT_COUNTRY = "BUNDLE_KEY_SHOW_CURRENT_COUNTRY";
    static final String BUNDLE_KEY_SHOW_BACK_BTN = "BUNDLE_KEY_SHOW_BACK_BTN";

    /**
     * Holds the current selection; it is created in createAdapter, so it is null until
     * onActivityCreated runs, and getSelectedCountry would throw before then.
     */
    protected LocaleAdapter countryAdapter;
    TextView currentCountryView;
    private CountryItem selectedCountry;
    /**
     * Optional outside listener, called only after the selection has actually changed; it may be
     * set before or after the view exists.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    View backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_country_picker, container, false);
    }

    /**
     * Works only once onCreateView has returned a view, since getView() is null before that; the
     * cast to V is unchecked, so a wrong type fails where the result is assigned.
     */
    public final <V extends View> V findView (int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before any listener is attached, and every id it touches must exist in
        // bc_country_picker or findView returns null and setVisibility throws.
        applyViewVisibility();

        backButton = findView(R.id.top_bar_btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }

        currentCountryView = findView(R.id.current_country_name);
        final EditText searchBar = findView(R.id.country_picker_search_bar);
        final ListView listView = findView(R.id.country_picker_listview);

        // Protected hook so a subclass can supply another adapter; it must assign countryAdapter,
        // because the very next line reads it.
        createAdapter();

        selectedCountry = countryAdapter.getSelectedLocale();

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters on every edit, including when the field is emptied, so clearing the text
                // hands an empty string to the filter.
                countryAdapter.filterLocales(editable.toString());
            }
        });
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is cleared while the field has focus and restored from resources
                    // when focus leaves.
                    searchBar.setHint("");
                } else {
                    searchBar.setHint(R.string.bc_launcher_search);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reference comparison: tapping the country that is already selected changes
                // nothing and does not notify the outside listener.
                if (countryAdapter.getSelectedLocale() != countryAdapter.getLocale(position)) {
                    selectCountry(countryAdapter.getLocale(position));

                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            }
        });

        // Assumes the adapter starts with a selection; a null selection would throw here.
        currentCountryView.setText(countryAdapter.getSelectedLocale().getDisplayName());
        listView.setAdapter(countryAdapter);
    }

    protected void createAdapter () {
        Bundle bundle = getArguments();
        // Null when the key is absent, and passed to the adapter unchanged.
        String preActivatedCountryCode = bundle.getString(BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE);
        countryAdapter = new LocaleAdapter(getActivity(), preActivatedCountryCode);
    }

    private void selectCountry (CountryItem country) {
        countryAdapter.setSelectedLocale(country);
        currentCountryView.setText(country.getDisplayName());
    }

    private void applyViewVisibility () {
        Bundle bundle = getArguments();
        boolean showSearchBar = bundle.getBoolean(BUNDLE_KEY_SHOW_SEARCH_BAR);
        boolean showCurrentCountry = bundle.getBoolean(BUNDLE_KEY_SHOW_CURRENT_COUNTRY);
        boolean showBackBtn = bundle.getBoolean(BUNDLE_KEY_SHOW_BACK_BTN);

        findView(R.id.country_picker_search_bar).setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
        findView(R.id.current_country_name_container).setVisibility(showCurrentCountry ? View.VISIBLE : View.GONE);
        // The divider shows if either of the two views above it shows, e.g. search hidden and
        // current country shown gives a visible divider.
        findView(R.id.country_picker_search_bar_divider).setVisibility((showSearchBar || showCurrentCountry) ? View.VISIBLE : View.GONE);

        findView(R.id.top_bar_btn_back).setVisibility(showBackBtn ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes the hosting activity rather than dismissing only the dialog; getActivity()
            // can be null once the fragment is detached, hence the check.
            Activity fa = getActivity();
            if (fa != null) {
                fa.finish();
            }
        }
    };

    public void setOnItemClickListener (AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public CountryItem getSelectedCountry () {
        return countryAdapter.getSelectedLocale();
    }
}

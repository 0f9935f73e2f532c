/*
 * Backs a country list that shows country names, marks one locale as selected and narrows the
 * visible rows as the user types. The constructor copies the shared locale items into its own list
 * and picks as selected the item whose locale code matches the given code. filterLocales swaps the
 * visible list between that full list and a filtered copy, and getView and getLocale both index
 * whichever list is current. Filtered lists hold the same item objects as the full list, so the
 * identity check in getView keeps the selected row highlighted while filtering.
 */
package com.torletro.beautycircle.controller.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CountryItem;
import com.pf.common.utility.Log;

import java.util.LinkedList;
import java.util.List;

public class LocaleAdapter extends BaseAdapter {

    /**
     * Starts as CountryItem.NULL and keeps that value when no locale code matches. getView
     * compares it by reference, not with equals.
     */
    private CountryItem selectedLocale;
    private final Context context;

    private final List<CountryItem> allLocales;
    private List<CountryItem> filteredLocales;

    public LocaleAdapter(Context context, String irregularName) {
        this.context = context;
        selectedLocale = CountryItem.NULL;
        allLocales = new LinkedList<>();
        // addAll copies the elements into a new list, so filtering never changes LOCALE_ITEMS
        // itself.
        allLocales.addAll (CountryItem.LOCALE_ITEMS);
        applyLocales(allLocales, irregularName);
    }

    /**
     * Checks every item, so if several share the code the last match wins. A null code matches
     * nothing, because equalsIgnoreCase returns false for null. The full list becomes the visible
     * one afterwards.
     */
    private void applyLocales(List<CountryItem> countryItems, String localeCode) {
        for (CountryItem thisLocale: countryItems) {
            if (thisLocale.getLocaleCode().equalsIgnoreCase(localeCode)) {
                selectedLocale = thisLocale;
            }
            Log.d("locale : \t" + thisLocale);
        }
        filteredLocales = countryItems;
    }

    @Override
    public int getCount() {
        return filteredLocales.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes the current filtered list, not the full list.
        CountryItem item = filteredLocales.get(position);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.bc_item_country, null);
        }
        TextView txtCountryName = (TextView) convertView.findViewById(R.id.country_name);
        txtCountryName.setText(item.getCountryName());

        // Reference equality, so only the exact item object set as selected is activated. Recycled
        // views are reset here for every other row.
        convertView.setActivated(selectedLocale == item);
        return convertView;
    }

    /**
     * An empty or null prefix restores the full list. Any other text matches anywhere in the
     * lower-cased name, not only at the start: "ran" keeps "France".
     */
    public void filterLocales(String prefix) {
        if (TextUtils.isEmpty (prefix)) {
            filteredLocales = allLocales;
        } else {
            prefix = prefix.toLowerCase();
            List<CountryItem> filteredItems = new LinkedList<>();
            for (CountryItem country: allLocales) {
                if (country.getCountryName().toLowerCase().contains(prefix)) {
                    filteredItems.add(country);
                }
            }
            filteredLocales = filteredItems;
        }
        notifyDataSetChanged();
    }

    public CountryItem getSelectedLocale() {
        return selectedLocale;
    }

    public void setSelectedLocale(CountryItem item) {
        this.selectedLocale = item;
        notifyDataSetChanged();
    }

    /**
     * Uses the same filtered list as getView. Positions outside it return CountryItem.NULL instead
     * of throwing.
     */
    public CountryItem getLocale(int position) {
        if (position < 0 || position >= filteredLocales.size()) {
            return CountryItem.NULL;
        } else {
            return filteredLocales.get(position);
        }
    }

}

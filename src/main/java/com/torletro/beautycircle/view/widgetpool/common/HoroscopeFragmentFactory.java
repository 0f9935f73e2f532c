/*
 * Builds the pages of the horoscope sign pager. createFragment turns a pager position into a sign
 * index and a header scale and stores both in the fragment's arguments; SignHeaderFragment reads
 * them back when it creates its view, then scales the header and sets the sign's image and title.
 * Because the sign index goes through the arguments bundle, the page can be rebuilt from it alone.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.HoroscopeUtils;

/** The pages of the horoscope sign pager: the sign of the page position, its header scaled. */
public class HoroscopeFragmentFactory {

    public static Fragment createFragment(Activity activity, int position, float scale) {
        SignHeaderFragment fragment = new SignHeaderFragment();
        Bundle args = new Bundle();
        // The position wraps around the sign list, so the pager can run past the last sign. If
        // SIGN_NAMES held 12 names, position 14 would give sign 2.
        args.putInt("SignIndex", position % HoroscopeUtils.SIGN_NAMES.length);
        args.putFloat("Scale", scale);
        fragment.setArguments(args);
        return fragment;
    }

    public static class SignHeaderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.bc_view_horoscope_sign_header, container, false);
            // The index is bounded by SIGN_NAMES, but it is used to read SIGN_IMAGE_IDS and
            // SIGN_TITLE_IDS. Both of those arrays need at least as many entries as SIGN_NAMES.
            int sign = getArguments().getInt("SignIndex");
            HoroscopeHeaderLinearLayout header = view.findViewById(R.id.bc_horo_header_zoom);
            // The scale comes from the page's arguments, so each page keeps the size it was
            // created with.
            header.setScaleBoth(getArguments().getFloat("Scale"));
            ((ImageView) view.findViewById(R.id.bc_horo_sign_image)).setImageResource(HoroscopeUtils.SIGN_IMAGE_IDS[sign]);
            ((TextView) view.findViewById(R.id.bc_horo_sign_title)).setText(HoroscopeUtils.SIGN_TITLE_IDS[sign]);
            return view;
        }
    }
}

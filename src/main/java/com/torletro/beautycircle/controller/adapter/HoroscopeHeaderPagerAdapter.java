/*
 * Drives a very long ViewPager of horoscope header fragments and also acts as its page
 * transformer. Fragments come from HoroscopeFragmentFactory with a starting scale: full size for
 * the middle page, 0.4 for all others. While paging, transformPage shrinks each page's header in a
 * straight line with its distance from the centre.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.view.widgetpool.common.HoroscopeFragmentFactory;
import com.torletro.beautycircle.view.widgetpool.common.HoroscopeHeaderLinearLayout;

public class HoroscopeHeaderPagerAdapter extends FragmentPagerAdapter implements ViewPager.PageTransformer {
	private float scale;
	private HoroscopeHeaderLinearLayout firstHeader = null;
	private HoroscopeHeaderLinearLayout secondHeader = null;
	private FragmentManager fragmentManager;
	private Activity activity;
	public HoroscopeHeaderPagerAdapter(Activity ac, FragmentManager fm) {
		super(fm);
		this.fragmentManager = fm;
		this.activity = ac;
	}

	@Override
	public Fragment getItem(int position) {
		// The middle page is the selected one
		if (position==6000) {
			scale = 1.0f;
		} else {
			scale = 0.4f;
		}

		return HoroscopeFragmentFactory.createFragment(activity, position, scale);
	}

	@Override
	public int getCount() {
		// The large fixed count lets the user swipe a long way in either direction from the middle
		// page.
		return 12000;
	}

	@Override
	public void transformPage(View view, float position){
		// Every page view must contain this header, because the result is used without a null
		// check.
		HoroscopeHeaderLinearLayout header =(HoroscopeHeaderLinearLayout)view.findViewById(R.id.bc_horo_header_zoom);
		// The zoom is 1 − 0.6·|position|: a page half off centre gets 0.7, a neighbour at ±1 gets
		// 0.4 (matching the starting scale), and one at ±2 would get −0.2, which is clamped to 0.
		float zoom =0;
		if (position > 0) {
			zoom = 1 - 0.6f * position;
		} else {
			zoom = 1 + 0.6f * position;
		}
		if (zoom < 0) {
			zoom = 0;
		}

		header.setScaleBoth(zoom);

	}
}

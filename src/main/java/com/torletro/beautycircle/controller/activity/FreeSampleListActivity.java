/*
 * Hosts either a horoscope list or an event list, chosen from the "eventListType" intent extra;
 * the free-sample event list is the fallback. The fragment is added only on a fresh start; after
 * recreation the fragment manager restores it. For the free-sample type, showing the screen and
 * backing out are reported as FreeSampleEvent tracking events. The right top-bar button opens the
 * launcher or the main screen, depending on the build, and then closes this screen.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.support.v4.app.Fragment;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.FreeSampleEvent;
import com.torletro.beautycircle.controller.fragment.EventListFragment;
import com.torletro.beautycircle.controller.fragment.HoroscopeFragment;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;
import com.pf.common.android.PackageUtils2;

public class FreeSampleListActivity extends BaseActivity {
    private Fragment listFragment;

    /**
     * Assigned only when savedInstanceState is null. It is null after recreation, or when the
     * extra is missing; tracking then does not fire, even though the free-sample list is shown.
     */
    Intents.EventListType eventListType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_free_sample_list);
        initTopBarButtons();
        initViews();

        if (savedInstanceState == null) {
            Intent i = getIntent();
            if (i != null) {
                eventListType = (Intents.EventListType)i.getSerializableExtra("eventListType");
            }

            try {
                // A null type falls back to FREE_SAMPLE. Any other type lands on default, which
                // falls through to the FREE_SAMPLE case.
                switch (eventListType != null ? eventListType : Intents.EventListType.FREE_SAMPLE) {
                    case HOROSCOPE:
                        listFragment = HoroscopeFragment.class.newInstance();
                        break;
                    default:
                    case FREE_SAMPLE:
                        listFragment = EventListFragment.class.newInstance();
                        // This is a static field, so every EventListFragment instance sees the
                        // "event" source type.
                        EventListFragment.sourceType = "event";
                        break;
                }

                // Exceptions from newInstance or the transaction are swallowed, which leaves the
                // main panel empty.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, listFragment).commit();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRightBtnClick(View v) {
        if (!PackageUtils2.isBeautyCircleBuild()){
            Intents.startLauncherActivity(this);
        }
        else {
            Intents.startMainActivity(this, "");
        }
        // The screen closes after starting the other activity.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Intents.EventListType.FREE_SAMPLE == eventListType) {
            new FreeSampleEvent("show");
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // The parent's back handling runs before the back event is logged. Returning true marks
        // the press as handled.
        super.handleBackPressed();
        if (Intents.EventListType.FREE_SAMPLE == eventListType) {
            new FreeSampleEvent("back");
        }
        return true;
    }
}

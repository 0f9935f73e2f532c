/*
 * Inflates a strip of twelve horoscope signs from a ViewStub and links each sign to a post. The
 * sign that matches the current horoscope is shown selected and disabled. A network list of post
 * ids for the horoscope is then spread over the sign views, so tapping a sign opens its post. The
 * create factory returns null unless every input and the horoscope id are present. A tap logs a
 * tracking event only when a HoroscopeTrackingInfo has been set with setListener.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.pf.common.utility.PromisedTask;

import java.util.Iterator;

public class HoroscopeSection {

    protected final View ariesView;
    protected final View taurusView;
    protected final View geminiView;
    protected final View cancerView;
    protected final View leoView;
    protected final View virgoView;
    protected final View libraView;
    protected final View scorpioView;
    protected final View sagittariusView;
    protected final View capricornView;
    protected final View aquariusView;
    protected final View piscesView;
    /**
     * This order decides which post id each sign gets: the n-th id in the list goes to the n-th
     * view, so Aquarius gets the first id and Capricorn the twelfth.
     */
    protected final View[] allViews;
    protected final Activity activity;
    protected final Tags.HoroscopeTag horoscope;
    /**
     * Read when a sign is tapped, not when click listeners are attached, so tracking info set
     * after loading still applies to later taps.
     */
    private HoroscopeTrackingInfo listener;

    /**
     * Holds the tracking values. A tap sends targetId, tagName, referrer, value and detail
     * together with the tapped sign's tag.
     */
    public static class HoroscopeTrackingInfo {
        public Long targetId;
        public String tagName;
        public String sourceName;
        public String referrer;
        public String extraInfo;
        public Long value;
        public String detail;
    }

    public static HoroscopeSection create(@NonNull Activity activity, @NonNull ViewStub stub, Tags.HoroscopeTag horoscope) {
        if (activity != null && stub != null && horoscope != null && horoscope.horoscopeId != null) {
            View horoscopeSectionView = stub.inflate();
            return new HoroscopeSection(activity, horoscopeSectionView, horoscope);
        }
        return null;
    }

    public void setListener(HoroscopeTrackingInfo listener) {
        this.listener = listener;
    }

    /**
     * Each sign view gets its upper-case name as a tag; findViewByType matches horoscopeType
     * against the same names, and the click handler sends the tag as the button name.
     */
    private HoroscopeSection(@NonNull Activity activity, @NonNull View view, Tags.HoroscopeTag horoscope)
    {
        this.horoscope = horoscope;
        this.activity = activity;
        ariesView = view.findViewById(R.id.bc_horo_aries);
        ariesView.setTag("ARIES");

        taurusView = view.findViewById(R.id.bc_horo_taurus);
        taurusView.setTag("TAURUS");

        geminiView = view.findViewById(R.id.bc_horo_gemini);
        geminiView.setTag("GEMINI");

        cancerView = view.findViewById(R.id.bc_horo_cancer);
        cancerView.setTag("CANCER");

        leoView = view.findViewById(R.id.bc_horo_leo);
        leoView.setTag("LEO");

        virgoView = view.findViewById(R.id.bc_horo_virgo);
        virgoView.setTag("VIRGO");

        libraView = view.findViewById(R.id.bc_horo_libra);
        libraView.setTag("LIBRA");

        scorpioView = view.findViewById(R.id.bc_horo_scorpio);
        scorpioView.setTag("SCORPIO");

        sagittariusView = view.findViewById(R.id.bc_horo_sagittarius);
        sagittariusView.setTag("SAGITTARIUS");
        capricornView = view.findViewById(R.id.bc_horo_capricorn);
        capricornView.setTag("CAPRICORN");

        aquariusView = view.findViewById(R.id.bc_horo_aquarius);
        aquariusView.setTag("AQUARIUS");

        piscesView = view.findViewById(R.id.bc_horo_pisces);
        piscesView.setTag("PISCES");

        allViews = new View[]{
                aquariusView,
                piscesView,
                ariesView,
                taurusView,
                geminiView,
                cancerView,
                leoView,
                virgoView,
                libraView,
                scorpioView,
                sagittariusView,
                capricornView
        };

        // Selection happens before the network call. The selected view may still get a click
        // listener, but because it is disabled it does not receive taps.
        selectCurrentHoroscope();
        loadHoroscopeClicks();
    }

    private void selectCurrentHoroscope() {
        // A null or unknown horoscopeType selects nothing.
        View selectedHoroscope = findViewByType(this.horoscope.horoscopeType);
        if (selectedHoroscope != null) {
            selectedHoroscope.setSelected(true);
            // disable the horoscope item in horoscope section.
            selectedHoroscope.setEnabled(false);
        }
    }

    private void loadHoroscopeClicks() {
        // Uses the horoscope id that create checked for null; onDone receives the list of post
        // ids.
        NetworkPost.listHoroscopeLooks(this.horoscope.horoscopeId).then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<Long>>(){
            @Override
            protected void onDone(NetworkCommon.ListResponse<Long> response){
                // A null response or a null list leaves every sign without a click listener.
                if (response != null && response.results != null) {
                    Iterator<Long> iter = response.results.iterator();
                    Long id;
                    for (final View it : allViews) {
                        // Ids are consumed in step with the views: a null id skips its view but
                        // still takes up that position, and a list shorter than twelve leaves the
                        // remaining signs without listeners. Example: ids [10, null, 12] make
                        // Aquarius open post 10, leave Pisces without a listener and make Aries
                        // open post 12. Ids past the twelfth are ignored.
                        if (iter.hasNext() && (id = iter.next()) != null) {
                            final String button = it.getTag().toString();
                            // id changes on every pass of the loop, so the listener captures a
                            // final copy.
                            final Long finalId = id;
                            it.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        // Logged only when tracking info has been set; the other
                                        // event arguments are passed as null.
                                        new PostIdEvent("postview",
                                                "horoscope",
                                                finalId,
                                                listener.targetId,
                                                listener.tagName,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                listener.referrer,
                                                button,
                                                listener.value,
                                                listener.detail);
                                    }
                                    // The post opens whether or not tracking info was set.
                                    Intents.openPost(HoroscopeSection.this.activity, finalId, true, 0, null, null, "Horoscope_Looks");
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps an upper-case sign name to its view; any other string, including the same name in a
     * different case, returns null.
     */
    private View findViewByType(String type) {
        View view = null;
        if (type != null) {
            switch (type) {
                case "ARIES":
                    view = ariesView;
                    break;
                case "TAURUS":
                    view = taurusView;
                    break;
                case "GEMINI":
                    view = geminiView;
                    break;
                case "CANCER":
                    view = cancerView;
                    break;
                case "LEO":
                    view = leoView;
                    break;
                case "VIRGO":
                    view = virgoView;
                    break;
                case "LIBRA":
                    view = libraView;
                    break;
                case "SCORPIO":
                    view = scorpioView;
                    break;
                case "SAGITTARIUS":
                    view = sagittariusView;
                    break;
                case "CAPRICORN":
                    view = capricornView;
                    break;
                case "AQUARIUS":
                    view = aquariusView;
                    break;
                case "PISCES":
                    view = piscesView;
                    break;
                default:
                    break;
            }
        }
        return view;
    }
}

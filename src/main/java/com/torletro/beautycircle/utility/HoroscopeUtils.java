/*
 * Maps dates to the twelve zodiac signs, builds a daily horoscope from fetched posts, and sets a
 * time-of-day greeting. SIGN_NAMES, SIGN_TITLE_IDS and SIGN_IMAGE_IDS are parallel arrays, so one
 * index from getSignIndex picks a sign's name, title and image. getDailyHoroscope sends the user's
 * birthday from getBirthdayMillis with the post query. It then takes the sign from that birthday
 * or, lacking one, from today.
 */
package com.torletro.beautycircle.utility;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HoroscopeUtils
{
    /**
     * The order starts at AQUARIUS, not at the start of the calendar year, and both resource
     * arrays below must keep this same order.
     */
    public static final String[] SIGN_NAMES = {"AQUARIUS", "PISCES", "ARIES", "TAURUS", "GEMINI", "CANCER", "LEO", "VIRGO", "LIBRA", "SCORPIO", "SAGITTARIUS", "CAPRICORN"};

    public static final int[] SIGN_TITLE_IDS = {
            R.string.bc_horoscope_title_aquarius,
            R.string.bc_horoscope_title_pisces,
            R.string.bc_horoscope_title_aries,
            R.string.bc_horoscope_title_taurus,
            R.string.bc_horoscope_title_gemini,
            R.string.bc_horoscope_title_cancer,
            R.string.bc_horoscope_title_leo,
            R.string.bc_horoscope_title_virgo,
            R.string.bc_horoscope_title_libra,
            R.string.bc_horoscope_title_scorpio,
            R.string.bc_horoscope_title_sagittarius,
            R.string.bc_horoscope_title_capricorn
    };

    public static final int[] SIGN_IMAGE_IDS = {
            R.drawable.bc_daily_horo_aquarius,
            R.drawable.bc_daily_horo_pisces,
            R.drawable.bc_daily_horo_aries,
            R.drawable.bc_daily_horo_taurus,
            R.drawable.bc_daily_horo_gemini,
            R.drawable.bc_daily_horo_cancer,
            R.drawable.bc_daily_horo_leo,
            R.drawable.bc_daily_horo_virgo,
            R.drawable.bc_daily_horo_libra,
            R.drawable.bc_daily_horo_scorpio,
            R.drawable.bc_daily_horo_sagittarius,
            R.drawable.bc_daily_horo_capricorn
    };

    /**
     * There is no range check, so an index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
     */
    public static String getSignName(final int index) {
        return SIGN_NAMES[index];
    }

    /**
     * Takes a 1-based month. Any month and day that match no branch fall to the final else, so an
     * out-of-range month such as 13 also gives SAGITTARIUS. For example, 12/21 gives SAGITTARIUS
     * while 12/22 gives CAPRICORN. Days are not checked against the month's length.
     */
    public static String getSignNameByDate(final int month, final int day) {
        if ((month == 1 && day <= 20) || (month == 12 && day >= 22)) {
            return "CAPRICORN";
        } else if ((month == 1 && day >= 21) || (month == 2 && day <= 19)) {
            return "AQUARIUS";
        } else if ((month == 2 && day >= 20) || (month == 3 && day <= 20)) {
            return "PISCES";
        } else if ((month == 3 && day >= 21) || (month == 4 && day <= 20)) {
            return "ARIES";
        } else if ((month == 4 && day >= 21) || (month == 5 && day <= 21)) {
            return "TAURUS";
        } else if ((month == 5 && day >= 22) || (month == 6 && day <= 21)) {
            return "GEMINI";
        } else if ((month == 6 && day >= 22) || (month == 7 && day <= 22)) {
            return "CANCER";
        } else if ((month == 7 && day >= 23) || (month == 8 && day <= 22)) {
            return "LEO";
        } else if ((month == 8 && day >= 23) || (month == 9 && day <= 23)) {
            return "VIRGO";
        } else if ((month == 9 && day >= 24) || (month == 10 && day <= 23)) {
            return "LIBRA";
        } else if ((month == 10 && day >= 24) || (month == 11 && day <= 22)) {
            return "SCORPIO";
        } else {
            return "SAGITTARIUS";
        }
    }

    public static String getSignNameByMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar.MONTH counts from 0, hence the +1, and the date is read in the device's default
        // time zone.
        return getSignNameByDate(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Matches case-sensitively against SIGN_NAMES and returns -1 for an unknown name or null.
     * Every name from getSignNameByDate is in the array, so those results always map to 0 to 11.
     */
    public static int getSignIndex(String signName) {
        for (int i = 0; i < SIGN_NAMES.length; i++) {
            if (SIGN_NAMES[i].equals(signName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Result of getDailyHoroscope: posts from the first result list, the sign index, whether the
     * sign came from the birthday, and the request time.
     */
    public static class DailyHoroscope extends Model
    {
        public boolean isBirthday;
        public long timeStamp;
        public int signIndex;
        public ArrayList<Post> posts;
    }

    /**
     * useBasic routes through fetchPosts with the Basic filter, otherwise listPosts with the Daily
     * filter. Both pass limit 1 and the birthday as the age filter. Resolves to null when the
     * response is null, has no results, or its first list is null.
     */
    public static PromisedTask<?, ?, DailyHoroscope> getDailyHoroscope(final boolean useBasic, final boolean isRefresh) {
        final Long birthdayMillis = getBirthdayMillis();
        final long now = System.currentTimeMillis();
        PromisedTask<?, ?, NetworkPost.ListPostResult> promisedTask = useBasic ?
                fetchPosts(null, 1, "Basic", now, birthdayMillis, isRefresh) :
                NetworkPost.listPosts(null, 1, "Daily", now, birthdayMillis, isRefresh);

        return promisedTask.then(new PromisedTask<NetworkPost.ListPostResult, Void, DailyHoroscope> () {
            @Override
            protected DailyHoroscope run(NetworkPost.ListPostResult result) {
                if (result == null || CollectionUtils.isEmpty(result.results)) {
                    return null;
                }

                ArrayList<Post> posts = result.results.get(0);
                if (posts == null) {
                    return null;
                }

                DailyHoroscope dailyHoroscope = new DailyHoroscope();
                dailyHoroscope.posts = posts;
                // The sign follows the user's birthday when one is known, otherwise the current date
                Long displayDate = birthdayMillis != null ? getBirthdayMillis() : null;
                if (displayDate != null) {
                    dailyHoroscope.isBirthday = true;
                } else {
                    displayDate = now;
                }
                // Example: a birthday of 1990-03-25 gives month 3, day 25, so ARIES and index 2.
                // Only month and day matter, not the year.
                dailyHoroscope.signIndex = getSignIndex(getSignNameByMillis(displayDate));
                dailyHoroscope.timeStamp = now;
                return dailyHoroscope;
            }
        });
    }

    public static PromisedTask<?, ?, NetworkPost.ListPostResult> fetchPosts(final Integer categoryId, final Integer limit, final String nameFilter, final long timestamp, final Long ageFilter, final boolean isRefresh) {
        // The chained step returns its input unchanged, so callers get the same result as
        // listPosts, one step later in the chain.
        return NetworkPost.listPosts(categoryId, limit, nameFilter, timestamp, ageFilter, isRefresh).
                then(new PromisedTask<NetworkPost.ListPostResult, Void, NetworkPost.ListPostResult>() {
                    @Override
                    protected NetworkPost.ListPostResult run(NetworkPost.ListPostResult result) {
                        return result;
                    }
                });
    }

    /**
     * Returns the birthday parsed with the yyyy-MM-dd pattern, or null when no user info is
     * available or parsing yields no date.
     */
    public static Long getBirthdayMillis() {
        UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo != null) {
            Date date = DateUtils.parse(userInfo.birthDay, "yyyy-MM-dd");
            if (date != null) {
                return date.getTime();
            }
        }
        return null;
    }

    /**
     * Hours 6 to 11 give the morning text and 12 to 17 the afternoon text, with the sun icon.
     * Hours 18 to 23 give evening and 0 to 5 night, with the moon icon. Guest strings are used
     * only when no user info exists; otherwise displayName is formatted in even if it is null.
     */
    public static void showGreeting(Context context, ImageView greetingIcon, TextView greetingText) {
        UserInfo userInfo = AccountManager.getUserInfo();
        String name = userInfo != null ? userInfo.displayName : null;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour < 18) {
            greetingIcon.setImageResource(R.drawable.bc_daily_horo_icon_sun);
            if (hour < 12) {
                greetingText.setText(userInfo == null ?
                        context.getString(R.string.bc_daily_horoscope_good_morning_guest) :
                        context.getString(R.string.bc_daily_horoscope_good_morning, name));
            } else {
                greetingText.setText(userInfo == null ?
                        context.getString(R.string.bc_daily_horoscope_good_afternoon_guest) :
                        context.getString(R.string.bc_daily_horoscope_good_afternoon, name));
            }
        } else {
            greetingIcon.setImageResource(R.drawable.bc_daily_horo_icon_moon);
            if (hour >= 18) {
                greetingText.setText(userInfo == null ?
                        context.getString(R.string.bc_daily_horoscope_good_evening_guest) :
                        context.getString(R.string.bc_daily_horoscope_good_evening, name));
            } else {
                greetingText.setText(userInfo == null ?
                        context.getString(R.string.bc_daily_horoscope_good_night_guest) :
                        context.getString(R.string.bc_daily_horoscope_good_night, name));
            }
        }
    }
}

/*
 * A server-defined notification campaign parsed from JSON: an ID, a format version, an end date,
 * rules that must all hold, and actions whose Message gives the text and link. checkEligibility
 * rejects campaigns lacking an ID, with an unsupported version or an unparsable end date. It then
 * requires the campaign to be unexpired and every rule to pass against current device state and
 * time. The package-level helpers report the latest rule start date and which Wi-Fi changes to
 * listen for. The PushMessage methods expose the campaign to the push manager, tagged by campaign
 * ID with itself as the extra.
 */
package com.renvivel.rulenotification;

import android.net.Uri;
import android.text.TextUtils;

import com.renvivel.model.Model;
import com.pf.common.push.PfPushManager;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;

import java.util.Date;
import java.util.List;

public class NotificationCampaign extends Model implements PfPushManager.PushMessage {

    public String campaignVersion;
    public String campaignID;
    /**
     * Parsed with the same flag as UTC rule dates; a null or unparsable value makes the campaign
     * both invalid and expired.
     */
    public String endDate;
    public String icon;

    public List<Action> actions;
    public List<Rule> rules;

    public long lastModified;

    /**
     * One condition of a campaign; ruleType picks which fields matter and how isSatisfied tests
     * them, and a null or unknown type never passes.
     */
    public static class Rule extends Model {
        public static final String TYPE_LOCAL_DATETIME = "LocalDateTime";
        public static final String TYPE_UTC_DATETIME = "UTCDateTime";
        public static final String TYPE_NOT_ACTIVE = "NotActive";
        public static final String TYPE_SCREEN_UNLOCK = "ScreenUnlock";
        public static final String TYPE_WIFI = "Wifi";

        public static final String STATUS_ON = "ON";
        public static final String STATUS_OFF = "OFF";

        public String ruleType;
        public String localDateTime;
        public String localDateTimeEnd;
        public String utcDateTime;
        public String utcDateTimeEnd;
        public String status;
        /**
         * Kept as text; getDaysBasedDate parses it and treats a non-numeric value as having no
         * date.
         */
        public String days; // # of days

        /**
         * Start instant by rule type: the parsed local or UTC string, or for NotActive the
         * days-after-last-use date. Screen-unlock and Wi-Fi rules have no start, so they return
         * null.
         */
        private Date getStartDate() {
            if (TYPE_LOCAL_DATETIME.equals(ruleType)) {
                return NotificationUtils.parseDate(localDateTime, false);
            }
            if (TYPE_UTC_DATETIME.equals(ruleType)) {
                return NotificationUtils.parseDate(utcDateTime, true);
            }
            if (TYPE_NOT_ACTIVE.equals(ruleType)) {
                return getDaysBasedDate();
            }
            return null;
        }

        /**
         * Only the two datetime types have an end; every other type, NotActive included, returns
         * null, leaving its window open-ended.
         */
        private Date getEndDate() {
            if (TYPE_LOCAL_DATETIME.equals(ruleType)) {
                return NotificationUtils.parseDate(localDateTimeEnd, false);
            }
            if (TYPE_UTC_DATETIME.equals(ruleType)) {
                return NotificationUtils.parseDate(utcDateTimeEnd, true);
            }
            return null;
        }

        /**
         * Date a NotActive rule becomes due, computed by passing the last-use date, the parsed day
         * count and hour 18 to DateUtils.withDayAndHour. For example, days "3" with a nonzero
         * stamp calls withDayAndHour(lastUseDate, 3, 18). Returns null when days is null or the
         * stamp is 0.
         */
        private Date getDaysBasedDate() {
            long lastUse = NotificationScheduler.getLastUseStamp();
            if (this.days != null && lastUse != 0) {
                try {
                    int days = Integer.parseInt(this.days);
                    return DateUtils.withDayAndHour(new Date(lastUse), days, 18);
                } catch (Exception ignore) {
                }
            }
            return null;
        }

        /**
         * Tests this rule against present device state or the clock and logs a PASS/FAIL line with
         * the requirement and current value.
         */
        public boolean isSatisfied() {
            if (ruleType == null) {
                return false;
            }
            switch (ruleType) {

                // Status ON needs the user present and OFF accepts any state. Any other status,
                // null included, needs the user absent, because requireOn is then false.
                case TYPE_SCREEN_UNLOCK: {
                    boolean current = NotificationUtils.isUserPresent();
                    boolean requireOn = STATUS_ON.equalsIgnoreCase(status);
                    boolean requireOff = STATUS_OFF.equalsIgnoreCase(status);
                    boolean satisfied = current == requireOn;
                    if (requireOff == true) {
                        satisfied = true;
                    }

                    Log.debug("Rooster", String.format("   - %s: Rule(%s), Require(%s), Current(%s)",
                            passFailLabel(satisfied), ruleType,
                            status, current ? STATUS_ON : STATUS_OFF));
                    return satisfied;
                }
                // Status ON needs Wi-Fi connected; any other value, including OFF or null, needs
                // it disconnected.
                case TYPE_WIFI: {
                    boolean requireOn = STATUS_ON.equalsIgnoreCase(status);
                    boolean current = NotificationUtils.isWifiConnected();
                    boolean satisfied = requireOn == current;
                    Log.debug("Rooster", String.format("   - %s: Rule(%s), Require(%s), Current(%s)",
                            passFailLabel(satisfied), ruleType,
                            status, current ? STATUS_ON : STATUS_OFF));
                    return satisfied;
                }
                // Passes once the clock reaches the days-based date and has no end bound; with no
                // such date (days missing or unparsable, last-use stamp 0) it fails.
                case TYPE_NOT_ACTIVE: {
                    Date current = new Date(System.currentTimeMillis());
                    boolean satisfied = false;

                    Date startDate = getDaysBasedDate();
                    if (startDate != null) {
                        satisfied = current.getTime() >= startDate.getTime();
                    }

                    Log.debug("Rooster", String.format("   - %s: Rule(%s), Require(%s days/%s), Current(%s)",
                            passFailLabel(satisfied), ruleType,
                            days, (startDate != null ? DateUtils.formatDateTime(startDate) : "NoDate"),
                            DateUtils.formatDateTime(current)));
                    return satisfied;
                }
                // Both datetime types share one window: now must be at or after start and strictly
                // before end. A missing start fails the rule even when an end is set, and a
                // missing end leaves the window open. Example: start 10:00, end 12:00, now 12:00
                // fails.
                case TYPE_UTC_DATETIME:
                case TYPE_LOCAL_DATETIME: {
                    Date startDate = getStartDate();
                    Date endDate = getEndDate();
                    Date current = new Date(System.currentTimeMillis());

                    boolean satisfied = false;
                    if (startDate != null) {
                        satisfied = current.getTime() >= startDate.getTime();
                    }
                    if (endDate != null) {
                        satisfied = satisfied & endDate.getTime() > current.getTime();
                    }

                    Log.debug("Rooster", String.format("   - %s: Rule(%s), Require(%s), End(%s), Current(%s)",
                            passFailLabel(satisfied), ruleType,
                            (startDate != null ? DateUtils.formatDateTime(startDate) : "NoDate"),
                            (endDate != null ? DateUtils.formatDateTime(endDate) : "NoDate"),
                            DateUtils.formatDateTime(current)));
                    return satisfied;
                }
            }
            return false;
        }
    }

    /**
     * getMessage uses only actions of type Message.
     */
    public static class Action extends Model {
        public static final String TYPE_MESSAGE = "Message";

        public String actionType;
        public Message message;
    }

    public static class Message extends Model {
        public String title;
        public String body;
        /**
         * Used both as the notification image URI and as its deep link.
         */
        public Uri url;
    }

    public static String passFailLabel(boolean satisfied) {
        return satisfied ? "PASS" : "FAIL";
    }

    /**
     * The campaign counts as supported when NotificationUtils.compareVersion("1.0",
     * campaignVersion) is zero or more; isValid rejects it otherwise.
     */
    public boolean isVersionSupported() {
        return NotificationUtils.compareVersion("1.0", campaignVersion) >= 0;
    }

    /**
     * Structural check that ignores expiry: the ID must be non-empty, the version supported and
     * the end date parseable. Each failure is logged with its reason before returning false.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(campaignID)) {
            Log.debug("Rooster", "[isValid] no campaignID");
            return false;
        }
        if (!isVersionSupported()) {
            Log.debug("Rooster", "[isValid] unsupported campaignVersion(" + campaignVersion + "), Required(1.0)");
            return false;
        }

        Date endDate = parseEndDate();
        if (endDate == null) {
            Log.debug("Rooster", "[isValid] invalid endDate: " + this.endDate);
            return false;
        }
        return true;
    }

    /**
     * Full gate for showing a campaign: valid, then not expired, then every rule satisfied. Null
     * rules make it ineligible. An empty rule list with a future end date makes it eligible, since
     * the loop never runs and eligible stays true.
     */
    public boolean checkEligibility() {
        // Computed up front because the first log line reports it, including for campaigns isValid
        // then rejects.
        boolean isExpired = isExpired();
        Log.debug("Rooster", String.format("Check Campaign(%s), Ver(%s) isExpire(%s), Rules(%s)",
                campaignID, campaignVersion, String.valueOf(isExpired), (rules == null ? "null" : String.valueOf(rules.size()))));
        if (!isValid()) {
            return false;
        }
        boolean eligible = true;
        if (rules != null && !isExpired) {
            for (Rule rule : rules) {
                // The non-short-circuit & keeps calling isSatisfied, and so logging, for every
                // remaining rule after one fails.
                eligible = eligible & rule.isSatisfied();
            }
        } else {
            eligible = false;
        }
        Log.debug("Rooster", String.format("Check Campaign(%s) Result(%s)",
                campaignID, passFailLabel(eligible)));
        return eligible;
    }

    private Date parseEndDate() {
        return NotificationUtils.parseDate(this.endDate, true);
    }

    /**
     * Expired from the exact end instant onward, because the test is now >= end; one millisecond
     * before it is still live.
     */
    public boolean isExpired() {
        Date endDate = parseEndDate();
        if (endDate != null) {
            long now = System.currentTimeMillis();
            if (now >= endDate.getTime())
                return true;
        } else {
            // An unparsable end date counts as expired
            return true;
        }
        return false;
    }

    /**
     * The first Message action wins and later ones are ignored; returns null when actions is null
     * or holds none.
     */
    public Message getMessage() {
        if (actions != null) {
            for (Action action : actions) {
                if (Action.TYPE_MESSAGE.equals(action.actionType))
                    return action.message;
            }
        }
        return null;
    }

    /**
     * Latest start date over all rules, skipping rules with no start such as Wi-Fi and screen
     * unlock; null when none has one. Example: a LocalDateTime start at 09:00 and a NotActive date
     * at 18:00 the same day yield the 18:00 date.
     */
    Date getLatestRuleDate() {
        Date date = null;
        if (this.rules != null) {
            for (Rule rule : this.rules) {
                Date ruleDate = rule.getStartDate();
                if (ruleDate != null && (date == null || date.before(ruleDate))) {
                    date = ruleDate;
                }
            }
        }
        return date;
    }

    /**
     * Builds receiver flags from Wi-Fi rules only, matching status case-insensitively. ON adds
     * WIFI_ON and OFF adds WIFI_OFF, while other statuses add nothing, and conflicting rules can
     * set both bits. Example: one Wi-Fi "on" rule gives 1<<2, which is 4.
     */
    int getNetworkFlags() {
        int flags = 0;
        if (this.rules != null) {
            for (Rule rule : this.rules) {
                if (Rule.TYPE_WIFI.equals(rule.ruleType) && Rule.STATUS_ON.equalsIgnoreCase(rule.status)) {
                    flags |= NotificationNetworkReceiver.NETWORK_LISTEN_WIFI_ON;
                } else if (Rule.TYPE_WIFI.equals(rule.ruleType) && Rule.STATUS_OFF.equalsIgnoreCase(rule.status)) {
                    flags |= NotificationNetworkReceiver.NETWORK_LISTEN_WIFI_OFF;
                }
            }
        }
        return flags;
    }

    // for PushMessage interface
    @Override
    public String getTitle() {
        // Returns an empty string, not null, when there is no Message action; a Message whose
        // title is null still returns null.
        return getMessage() != null ? getMessage().title : "";
    }

    @Override
    public String getText() {
        return getMessage() != null ? getMessage().body : "";
    }

    @Override
    public String getSubText() {
        // Repeats the message title as the subtext.
        return getMessage() != null ? getMessage().title : "";
    }

    @Override
    public Uri getImageUri() {
        return getMessage() != null ? getMessage().url : null;
    }

    @Override
    public String getChannelId() {
        return "";
    }

    @Override
    public String getGroup() {
        return "";
    }

    @Override
    public String getTag() {
        return campaignID;
    }

    @Override
    public Object getExtra() {
        return this;
    }

    @Override
    public String getAction() {
        return "";
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    /** The Message action's url is the page the notification opens. */
    @Override
    public Uri getDeepLink() {
        return getMessage() != null ? getMessage().url : null;
    }

    /**
     * One-line log summary: ID and raw end date, then rule types and action types joined by "|",
     * each group omitted when null or empty. Example: "ID(c1), EndDate (x), Rules
     * (Wifi|NotActive), Actions (Message)".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID(").append(campaignID).append("), EndDate (").append(endDate).append("), ");

        if (rules != null && !rules.isEmpty()) {
            boolean first = true;
            for (Rule rule : rules) {
                sb.append(first ? "Rules (" : "|").append(rule.ruleType);
                first = false;
            }
            sb.append("), ");
        }
        if (actions != null && !actions.isEmpty()) {
            boolean first = true;
            for (Action action : actions) {
                sb.append(first ? "Actions (" : "|").append(action.actionType);
                first = false;
            }
            sb.append(")");
        }

        return sb.toString();
    }

}

/*
 * Keeps a per-day tally of point-earning actions and the server's list of point types, stored as
 * JSON in the cache database under one key. The single enum instance loads that JSON at first use,
 * or starts empty with today's midnight as its stamp. Work that reaches the server waits on
 * FeatureStubs.joinPointSystem() resolving true. loadCreditTypes fetches the types and merges them
 * in through updatePointTypes, while recordPointAction announces the action, logs post views and
 * may count it. PointCache does the lookups and sets all counts to zero once its stamp is 24 hours
 * old.
 */
package com.torletro.beautycircle.utility;

import com.torletro.beautycircle.model.Credit;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.Model;
import com.pf.common.database.CacheDatabase;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public enum PointHelper {
    INSTANCE;
    /**
     * The shared cache that every method reads and writes; it is fixed at construction, so changes
     * mutate it in place and must be written back to the store to survive a restart.
     */
    private final PointCache pointCache;

    public static boolean refreshing;

    static {
        refreshing = false;
    }

    /**
     * Runs once, when INSTANCE is first touched. A stored cache keeps its old stamp, so counts
     * from an earlier day are reset at the next check rather than here; a fresh cache has no point
     * types, which makes the first lookup start a load.
     */
    PointHelper() {
        String cacheContent = CacheDatabase.getStore().getDataById("CUSTOM_KEY_POINT_CACHE");
        if (cacheContent != null) {
            this.pointCache = Model.modelFromJsonString(PointCache.class, cacheContent);
        } else {
            this.pointCache = new PointCache();
            this.pointCache.cacheTimeStamps = this.pointCache.startOfToday();
        }
    }

    public void loadCreditTypes(final String gcid) {
        // A null id does nothing, and a failure of the gate or the fetch is dropped, leaving the
        // cache as it was.
        if (gcid != null) {
            FutureCallbacks.addCallback(FeatureStubs.joinPointSystem(), new FutureCallback<Boolean>() {
                public void onSuccess(Boolean aBoolean) {
                    onResult(aBoolean);
                }

                public void onFailure(Throwable throwable) {
                }

                public void onResult(Boolean turnOn) {
                    if (turnOn) {
                        // The response's types are merged through updatePointTypes, which also
                        // writes the cache to the store.
                        NetworkCredit.fetchCredit("Info", AccountManager.getUserId(), gcid).then(new PromisedTask.PromisedTaskCallback() {
                            @Override
                            protected void onDone(Object result) {
                                onCreditResponse((Credit.CreditResponse) result);
                            }

                            protected void onCreditResponse(Credit.CreditResponse creditResponse) {
                                PointHelper.this.updatePointTypes(creditResponse.types);
                            }
                        });
                    }
                }
            });
        }
    }

    public void updatePointTypes(List<Credit.Type> types) {
        // An empty or null list leaves the cached types and counts untouched and writes nothing.
        if (types != null && !types.isEmpty()) {
            // Without an existing list or stamp the types are rebuilt from scratch with counts at
            // zero; otherwise they are merged so existing counts survive.
            if (this.pointCache.pointTypes == null || this.pointCache.cacheTimeStamps == null) {
                replacePointTypes(types);
            } else {
                // Example: cache A, B and server list B, C gives B with the new limit and amount,
                // C appended with count 0, then A dropped by the next loop, leaving B, C.
                for (Credit.Type newValue : types) {
                    PointAction found = this.pointCache.findPointAction(newValue.codeName);
                    if (found != null) {
                        found.dailyLimit = newValue.limit;
                        found.amount = newValue.amount;
                    } else {
                       PointAction action = new PointAction();
                        action.codeName = newValue.codeName;
                        action.dailyLimit = newValue.limit;
                        action.amount = newValue.amount;
                        this.pointCache.pointTypes.add(action);
                    }
                }
                // Iterates over a copy because entries are removed from the live list inside the
                // loop; removing while iterating the list itself would throw
                // ConcurrentModificationException.
                for (PointAction action : new ArrayList<PointAction>(this.pointCache.pointTypes)) {
                    boolean listed = false;
                    for (Credit.Type type : types) {
                        if (type.codeName.equals(action.codeName)) {
                            listed = true;
                        }
                    }
                    if (!listed) {
                        this.pointCache.pointTypes.remove(this.pointCache.pointTypes.indexOf(action));
                    }
                }
                // Runs after the merge, so the merged list is what gets reset and re-stamped when
                // the day has passed.
                this.pointCache.resetIfExpired();
            }
            // Written in both branches so the next construction reloads the same types.
            CacheDatabase.getStore().putData("CUSTOM_KEY_POINT_CACHE", Model.modelToJsonString(this.pointCache));
        }
    }

    /**
     * Builds a fresh list with every count at zero and stamps it with today's midnight; it changes
     * memory only, and the caller writes the store, as updatePointTypes does.
     */
    public void replacePointTypes(List<Credit.Type> types) {
        if (types != null && !types.isEmpty()) {
            this.pointCache.pointTypes = new ArrayList();
            for (Credit.Type newValue : types) {
                PointAction action = new PointAction();
                action.codeName = newValue.codeName;
                action.dailyLimit = newValue.limit;
                action.amount = newValue.amount;
                this.pointCache.pointTypes.add(action);
            }
            this.pointCache.cacheTimeStamps = this.pointCache.startOfToday();
        }
    }

    public void recordPointAction(final PointActionSetting setting, final Long postId, final boolean bForceHit) {
        FutureCallbacks.addCallback(FeatureStubs.joinPointSystem(), new FutureCallback<Boolean>() {
            public void onSuccess(Boolean aBoolean) {
                onResult(aBoolean);
            }

            public void onFailure(Throwable throwable) {
            }

            public void onResult(Boolean turnOn) {
                // Both the feature flag and an account token are required; otherwise nothing is
                // announced, logged or counted.
                if (turnOn.booleanValue() && AccountManager.getAccountToken() != null) {
                    // Listeners receive a null bundle, so they must not read data from it.
                    RefreshManager.pointRefreshEvent.notifyListeners(null);
                    // postId is unboxed here, so callers pass 0 rather than null when there is no
                    // post; 0 skips the view log.
                    if (setting.isNotEventServerHandle() && postId.longValue() != 0) {
                        PointActions.logPostView(setting.getCodeName(), postId);
                    }
                    // A forced hit skips the hint and the count; otherwise the count rises only
                    // when the check reports false, and the new count is written to the store at
                    // once.
                    if (!bForceHit && !PointHelper.this.pointCache.checkPointAction(setting.getCodeName())) {
                        if (setting.isNeedShowFirstHint()) {
                            PointActions.showPointHint(setting.getPrefKey(), setting.getMessageId());
                        } else {
                            PointActions.showSmallPointHint();
                        }
                        PointHelper.this.pointCache.incrementCount(setting.getCodeName());
                        CacheDatabase.getStore().putData("CUSTOM_KEY_POINT_CACHE", Model.modelToJsonString(PointHelper.this.pointCache));
                    }
                }
            }
        });
    }

    public PointCache getPointCache() {
        return this.pointCache;
    }

    /**
     * Clears the static flag before the gate resolves; the reset that follows stays in memory
     * until the next write to the store.
     */
    public void refreshDailyCounts() {
        refreshing = false;
        FutureCallbacks.addCallback(FeatureStubs.joinPointSystem(), new FutureCallback<Boolean>() {
            public void onSuccess(Boolean aBoolean) {
                onResult(aBoolean);
            }

            public void onFailure(Throwable throwable) {
            }

            public void onResult(Boolean turnOn) {
                if (turnOn.booleanValue() && PointHelper.this.pointCache != null) {
                    PointHelper.this.pointCache.resetCounts();
                }
            }
        });
    }

    /**
     * One point type as last sent by the server, plus the local count for the current day;
     * dailyLimit is copied from the type's limit.
     */
    public static class PointAction extends Model {
        public Long amount;
        public String codeName;
        public int currentCount;
        public Long dailyLimit;
    }

    /**
     * Serialized whole to JSON; cacheTimeStamps is the midnight that starts the current counting
     * day.
     */
    public static class PointCache extends Model {
        public ArrayList<PointAction> pointTypes;
        public Long cacheTimeStamps;

        /** Forgets the action's count, as when a follow is undone. */
        public void remove(String codeName) {
            PointAction theAction = findPointAction(codeName);
            if (theAction != null) {
                pointTypes.remove(theAction);
            }
        }

        /**
         * Unknown code names are ignored, so an action missing from the server's list is never
         * counted.
         */
        public void incrementCount(String codeName) {
            resetIfExpired();
            PointAction theAction = findPointAction(codeName);
            if (theAction != null) {
                theAction.currentCount++;
            }
        }

        /**
         * When the list is missing or empty this starts an asynchronous load and still searches
         * the current list, so it returns null until that fetch completes; the first exact
         * code-name match wins.
         */
        public PointAction findPointAction(String codeName) {
            if (this.pointTypes == null || this.pointTypes.isEmpty()) {
                PointHelper.INSTANCE.loadCreditTypes(AccountManager.getAccountToken());
            }
            if (this.pointTypes != null) {
                for (PointAction action : this.pointTypes) {
                    if (action.codeName.equals(codeName)) {
                        return action;
                    }
                }
            }
            return null;
        }

        /**
         * Sets counts to zero when the day has passed, then shows the action's code name and count
         * as a debug toast if the action is known.
         */
        public boolean checkPointAction(String codeName) {
            resetIfExpired();
            PointAction theAction = findPointAction(codeName);
            if (theAction != null) {
                ToastUtils.showDebugText("Type:" + theAction.codeName + " currentCount: " + theAction.currentCount);
            }
            return true;
        }

        private void resetIfExpired() {
            if (isExpired()) {
                resetCounts();
            }
        }

        /**
         * Since the stamp is a midnight, a count made at 23:00 expires at the first check after
         * the next midnight, about one hour later rather than 24.
         */
        private boolean isExpired() {
            return System.currentTimeMillis() - this.cacheTimeStamps >= TimeUnit.HOURS.toMillis(24);
        }

        /**
         * With no types the stamp is not moved, so isExpired keeps returning true and each later
         * check tries the reset again.
         */
        private void resetCounts() {
            if (this.pointTypes != null && !this.pointTypes.isEmpty()) {
                for (PointAction action : this.pointTypes) {
                    action.currentCount = 0;
                }
                this.cacheTimeStamps = startOfToday();
            }
        }

        private long startOfToday() {
            Calendar cal = Calendar.getInstance();
            // In the default time zone.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            return cal.getTimeInMillis();
        }
    }
}

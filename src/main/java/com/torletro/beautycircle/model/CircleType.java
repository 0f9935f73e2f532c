/*
 * Models a circle type and caches pages of the server's type list in memory, keyed by (skip,
 * limit). fetchTypes either serves a cached page at once or queues a reader task that runs after
 * the network requests finish. fetchAllTypes walks pages of thirty through fetchTypes, and
 * findByDefaultType searches that full list. sCache, sPendingTasks and sPendingKeys are shared
 * statics; the last two change only while the sPendingTasks lock is held. An account listener,
 * registered on the first cache miss, empties sCache when the account changes.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;
import android.util.Pair;

import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CircleType extends Model {
    public static final String WR_ON = "WR_ON";
    public static final String R_ON = "R_ON";
    public static final String W_ON = "W_ON";
	public static final String NONE = "NONE";

    public Long id = null;
    public Date lastModified = null;
    public String circleTypeName = null;
    public Uri iconUrl = null;
    public Uri imgUrl = null;
    public String defaultType = null;
    public String gAttr;
    /**
     * Wrapped with Collections.synchronizedMap so that the cache-hit path and the request callback
     * can use it without holding the queue lock.
     */
    private static Map<Pair<Integer, Integer>, NetworkCommon.ListResponse<CircleType>> sCache = Collections.synchronizedMap(new HashMap<Pair<Integer, Integer>, NetworkCommon.ListResponse<CircleType>>());
    /**
     * Reader tasks created but not yet started; each one is started once no page request remains
     * in flight.
     */
    private static final ArrayList<PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>>> sPendingTasks = new ArrayList<PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>>>();
    /**
     * Keys with a request in flight; while a key is present, no second request for it is sent.
     */
    private static final HashSet<Pair<Integer, Integer>> sPendingKeys = new HashSet<Pair<Integer, Integer>>();
    /**
     * Read and set under the sPendingTasks lock, so the listener is added only once per process.
     */
    private static boolean sListenerRegistered = false;

    private static AccountManager.AccountChangeListener sAccountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo info) {
            sCache.clear();
        }
    };

    @Override
    public Long getId() {
        return id;
    }


    /**
     * Pages are requested one after another, each waiting on get(), and appended to the first
     * page's response object. With a totalSize of 65, pages of 30, 30 and 5 are fetched and the
     * loop stops on the short page, returning 65 results. A null page ends the loop; an exception
     * returns whatever was gathered, which is null if the first page failed.
     */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>> fetchAllTypes() {
        return new PromisedTask<Void, Void, NetworkCommon.ListResponse<CircleType>>() {
            @Override
            protected NetworkCommon.ListResponse<CircleType> run(Void param) {
                final int QUERY_LIMIT = 30;
                NetworkCommon.ListResponse<CircleType> output = null;
                try {
                    int offset = 0;
                    PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>> task =
                            CircleType.fetchTypes(offset, QUERY_LIMIT);
                    NetworkCommon.ListResponse<CircleType> tempOutput = task.get();
                    while (tempOutput != null && tempOutput.results != null) {
                        if (output == null) {
                            output = tempOutput;
                        } else {
                            output.results.addAll(tempOutput.results);
                            output.totalSize = tempOutput.totalSize;
                        }
                        // A page shorter than the limit marks the end, and reaching totalSize
                        // saves one more request when the last page is exactly full.
                        if (tempOutput.results.size() < QUERY_LIMIT || output.results.size() >= output.totalSize) {
                            break;
                        }
                        offset += QUERY_LIMIT;
                        task = CircleType.fetchTypes(offset, QUERY_LIMIT);
                        tempOutput = task.get();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return output;
            }
        }.start(null);
    }

    /**
     * Returns the cached page if present; otherwise queues the caller so that
     * concurrent requests share a single network call.
     */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>> fetchTypes(final Integer _skip, final Integer _limit) {
        PromisedTask<Void, Void, NetworkCommon.ListResponse<CircleType>> task;
        final Pair<Integer, Integer> key = new Pair<Integer, Integer>(_skip, _limit);
        // On a hit the returned task is already started; on a miss it is returned unstarted and
        // runs only when the queue is flushed.
        if (!sCache.isEmpty() && sCache.containsKey(key)) {
            task = new PromisedTask<Void, Void, NetworkCommon.ListResponse<CircleType>>() {
                @Override
                protected NetworkCommon.ListResponse<CircleType> run(Void param) {
                    return sCache.get(key);
                }
            }.start(null);
        } else {
            synchronized (sPendingTasks) {
                if (!sListenerRegistered) {
                    sListenerRegistered = true;
                    AccountManager.addAccountChangeListener(sAccountListener);
                }

                // The reader looks up the cache only when started, so it sees whatever the request
                // stored, or null if the request failed.
                task = new PromisedTask<Void, Void, NetworkCommon.ListResponse<CircleType>>() {
                    @Override
                    protected NetworkCommon.ListResponse<CircleType> run(Void param) {
                        return sCache.get(key);
                    }
                };

                // Only the first queued caller for a page starts its request; later callers just wait
                // in the queue until every pending request has finished.
                sPendingTasks.add(task);
                if (sPendingKeys.add(key)) {
                    PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>> requestPendingTask = NetworkCircle.listCircleTypes(_skip, _limit);
                    requestPendingTask.then(new PromisedTask.TaskCallback<NetworkCommon.ListResponse<CircleType>>() {
                        @Override
                        protected void onDone(NetworkCommon.ListResponse<CircleType> result) {
                            if (result != null) {
                                sCache.put(key, result);
                            }
                            synchronized (sPendingTasks) {
                                sPendingKeys.remove(key);
                                // If pages (0, 30) and (30, 30) are both in flight, a reader for
                                // the first page starts only after the second request also
                                // finishes.
                                if (sPendingKeys.isEmpty()) {
                                    for (PromisedTask<?, ?, NetworkCommon.ListResponse<CircleType>> pendingTask : sPendingTasks) {
                                        pendingTask.start(null);
                                    }
                                    sPendingTasks.clear();
                                }
                            }
                        }

                        // Errors go through onDone(null), so the key is still cleared and the
                        // waiters are still released; they then find no cached page and get null.
                        @Override
                        public void onError(int errorCode) {
                            super.onError(errorCode);
                            onDone(null);
                        }
                    });
                }
            }
        }
        return task;
    }

    /**
     * Resolves to the first type whose defaultType equals the argument, skipping null entries, or
     * to null when none match. A missing list instead rejects the task with a fixed error code.
     */
    public static PromisedTask<?, Void, CircleType> findByDefaultType(final String _defaultType) {
        return fetchAllTypes().then(new PromisedTask<NetworkCommon.ListResponse<CircleType>, Void, CircleType>() {
            @Override
            protected CircleType run(NetworkCommon.ListResponse<CircleType> response) {
                if (response == null || response.results == null) {
                    reject(new PromisedTask.TaskError().setCode(-2147483645));
                    return null;
                }
                for (CircleType type : response.results) {
                    if (type == null || type.defaultType == null) {
                        continue;
                    }
                    if (type.defaultType.equals(_defaultType)) {
                        return type;
                    }
                }
                return null;
            }
        });
    }
}

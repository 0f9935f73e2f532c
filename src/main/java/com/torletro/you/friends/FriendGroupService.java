/*
 * Wraps chat-server room and sticker requests as Call objects. Each factory packs a blocking
 * Callable, an executor and two callbacks, and nothing runs until send or execute is called. The
 * work runs on the executor, and its result, or the message of any exception, is posted to the
 * main thread through PfCommon.runOnMainThread. Requests made through the private call helper turn
 * a non-200 answer into an exception, so the error callback sees the server's body or "code N".
 * Room answers and sticker pack info are saved to the local stores before they are returned.
 */
package com.torletro.you.friends;

import android.util.Pair;

import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.database.Group;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.sticker.Request;
import com.pf.common.PfCommon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Room and sticker-pack requests of the chat server. Each gives a Call that runs in the background
 * and reports on the main thread.
 */
public class FriendGroupService {

    /**
     * Holds no result state, so send can be called more than once and each call runs the work
     * again.
     */
    public static class Call<T> {
        private final Executor executor;
        private final Callable<T> work;
        private final FriendCallbacks.ResultCallback<T> resultCallback;
        private final FriendCallbacks.ErrorCallback errorCallback;

        Call(Executor executor, Callable<T> work, FriendCallbacks.ResultCallback<T> resultCallback,
             FriendCallbacks.ErrorCallback errorCallback) {
            this.executor = executor;
            this.work = work;
            this.resultCallback = resultCallback;
            this.errorCallback = errorCallback;
        }

        public void send() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from the work, including JSON parse errors, lands in the
                        // catch and reaches only the error callback.
                        final T result = work.call();
                        PfCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                resultCallback.onResult(result);
                            }
                        });
                    } catch (final Exception e) {
                        PfCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // String.valueOf turns a null exception message into the text
                                // "null" rather than passing null to the callback.
                                errorCallback.onError(String.valueOf(e.getMessage()));
                            }
                        });
                    }
                }
            });
        }

        public void execute() {
            send();
        }
    }

    /**
     * Blocks on FriendManager.callApi. Any status other than "200", including "-1" when the server
     * could not be reached, becomes an IllegalStateException carrying the body, or "code -1" when
     * the body is empty. A 200 body that is not a JSON object throws from the JSONObject
     * constructor.
     */
    private static JSONObject call(FriendManager fm, String group, String name, List<RequestParam> params) throws Exception {
        Pair<String, String> result = fm.callApi(group, name, params);
        if (!"200".equals(result.first)) {
            throw new IllegalStateException(result.second.isEmpty() ? "code " + result.first : result.second);
        }
        return new JSONObject(result.second);
    }

    private static List<RequestParam> tokenParams() {
        List<RequestParam> params = new ArrayList<>();
        // Every request built from this list carries the current session token first; callers
        // append their own parameters after it.
        params.add(new RequestParam("token", AppSession.getInstance().getToken()));
        return params;
    }

    public static Call<Group> createGroup(final FriendManager fm, final List<Long> userIds, final String name, final String groupType,
                                          FriendCallbacks.ResultCallback<Group> rc, FriendCallbacks.ErrorCallback ec) {
        return new Call<>(AppSession.TASK_EXECUTOR, new Callable<Group>() {
            @Override
            public Group call() {
                // fm.createGroup reports failure by returning null instead of throwing, so a
                // failed creation reaches the result callback with null, not the error callback.
                return fm.createGroup(userIds, name, groupType);
            }
        }, rc, ec);
    }

    public static Call<List<Group>> queryGroups(final FriendManager fm, final long groupId,
                                                FriendCallbacks.ResultCallback<List<Group>> rc, FriendCallbacks.ErrorCallback ec) {
        return new Call<>(AppSession.TASK_EXECUTOR, new Callable<List<Group>>() {
            @Override
            public List<Group> call() throws Exception {
                // Throws on a non-200 answer, which the Call routes to the error callback. Each
                // returned room has already been saved locally by queryGroups.
                return fm.queryGroups(groupId);
            }
        }, rc, ec);
    }

    /**
     * Approves, declines or declines and blocks a pending room ("approve", "decline",
     * "declineAndBlock"); the answer is the room with its new status.
     */
    public static Call<Group> answerInvitation(final FriendManager fm, final Group group, final String action,
                                               FriendCallbacks.ResultCallback<Group> rc, FriendCallbacks.ErrorCallback ec) {
        return new Call<>(AppSession.TASK_EXECUTOR, new Callable<Group>() {
            @Override
            public Group call() throws Exception {
                List<RequestParam> params = tokenParams();
                // The action string becomes the api name, so the request goes to
                // group/{action}.action, for example group/approve.action.
                params.add(new RequestParam("groupId", String.valueOf(group.groupId)));
                Group g = new Group(FriendGroupService.call(fm, "group", action, params));
                // Saved before returning, so the local room store holds the new status by the time
                // the result callback runs.
                MessageManager.groups().save(g);
                return g;
            }
        }, rc, ec);
    }

    /**
     * Unlike the room calls, this call and queryStickerPackInfo run on the executor the caller
     * passes in. Page index and size are sent as given.
     */
    public static Call<List<Request>> queryStickerUserPackList(final FriendManager fm, Executor executor, final int pageIndex, final int pageSize,
                                                              FriendCallbacks.ResultCallback<List<Request>> rc, FriendCallbacks.ErrorCallback ec) {
        return new Call<>(executor, new Callable<List<Request>>() {
            @Override
            public List<Request> call() throws Exception {
                List<RequestParam> params = tokenParams();
                params.add(new RequestParam("pageIndex", String.valueOf(pageIndex)));
                params.add(new RequestParam("pageSize", String.valueOf(pageSize)));
                // A 200 answer without a "packs" array throws here and reaches the error callback.
                JSONArray arr = FriendGroupService.call(fm, "sticker", "queryUserPackList", params).getJSONArray("packs");
                List<Request> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(new Request(arr.getJSONObject(i)));
                }
                return list;
            }
        }, rc, ec);
    }

    public static Call<List<StickerPackObj>> queryStickerPackInfo(final FriendManager fm, Executor executor, final List<Request> packs,
                                                                 FriendCallbacks.ResultCallback<List<StickerPackObj>> rc, FriendCallbacks.ErrorCallback ec) {
        return new Call<>(executor, new Callable<List<StickerPackObj>>() {
            @Override
            public List<StickerPackObj> call() throws Exception {
                List<RequestParam> params = tokenParams();
                for (Request r : packs) {
                    // The packId name repeats once per requested pack. With an empty pack list,
                    // only the token is sent.
                    params.add(new RequestParam("packId", String.valueOf(r.getPackId())));
                }
                JSONArray arr = FriendGroupService.call(fm, "sticker", "queryPackInfo", params).getJSONArray("packs");
                List<StickerPackObj> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    StickerPackObj obj = new StickerPackObj(arr.getJSONObject(i));
                    // Each pack is inserted into the sticker pack store as it is parsed. A parse
                    // failure midway leaves the earlier packs stored, while the caller gets only
                    // the error.
                    MessageManager.getStickerPackDao().insert(obj);
                    list.add(obj);
                }
                return list;
            }
        }, rc, ec);
    }
}

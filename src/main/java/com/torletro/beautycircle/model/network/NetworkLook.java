package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

/** Tells the server that the user tried a post's look. */
public class NetworkLook {
    public static PromisedTask<?, ?, Void> tryLook(Long postId) {
        return ApiClient.send(false, r -> r.look.tryLook, "postId", postId, "userId", AccountManager.getCurrentUserId()).then(NetworkPost.done());
    }
}

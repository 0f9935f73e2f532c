package com.torletro.beautycircle.utility.doserver;

import com.pf.common.utility.NetRequest;
import com.pf.common.utility.PromisedTask;

/** Sends a request to the consultation server as a POST, and gives the response body. */
class RequestSender {
    PromisedTask<?, ?, String> send(NetRequest request) {
        return new PostTask().start(request);
    }
}

package com.pf.common.utility;

/**
 * The name most callers build a {@link Request} by; it is the same request.
 */
public class NetRequest extends Request {
	public NetRequest(String url) {
		super(url);
	}

	public NetRequest(Request req) {
		super(req);
	}
}

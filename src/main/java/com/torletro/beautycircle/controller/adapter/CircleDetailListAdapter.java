/*
 * Supplies one page of circle details to the inherited paging list. Each call to loadPage fetches
 * that page from CircleRequestApi for the stored circle id and the current user, waiting on the
 * calling thread for the reply. Calling setCircleId changes the circle that later pages are loaded
 * for.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class CircleDetailListAdapter extends PfCircleDetailListAdapter {

    /**
     * loadPage reads this field; the constructor sets it and setCircleId can change it.
     */
    private Long circleId = null;

    public CircleDetailListAdapter(Activity activity, ViewGroup broadLayout, long circleId, int pageSize, PostActionListener listener) {
        super(activity, broadLayout, circleId, pageSize, listener);
        // The id goes to the base class and is also kept here, because loadPage reads this copy
        // and not the base class.
        this.circleId = circleId;
    }

    public void setCircleId(long circleId) {
        this.circleId = circleId;
    }

    @Override
    protected NetworkCommon.ListResponse<CircleDetail> loadPage(int startOffset, int pageSize, boolean networkPaging) {
		// The method returns null when the request is cancelled or fails with a TaskError.
		NetworkCommon.ListResponse<CircleDetail> result = null;
		try {
			// get() blocks until the PromisedTask finishes, so this must not run on the UI thread;
			// the offset and size come straight from the paging base class.
			result = CircleRequestApi.listCircleDetails(circleId, AccountManager.getUserId(), startOffset, pageSize)
                    .get();
		} catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
			e.printStackTrace();
		}

		return result;
	}

}

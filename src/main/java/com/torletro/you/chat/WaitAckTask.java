package com.torletro.you.chat;

import android.widget.Toast;

import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.utility.ULogUtility;
import com.pf.common.PfCommon;

import java.util.ArrayList;

/**
 * Waits (up to a minute) until the other side has acknowledged every sent message, then tells the
 * user that the share is done.
 */
public class WaitAckTask extends Thread {

    private static final long TIMEOUT_MS = 60000;
    private final ArrayList<Group> groups;
    private final ArrayList<String> messageIds;
    private boolean showCompleteToast;
    private boolean sharePhoto;
    private boolean shareVideo;
    private boolean sharePost;

    public WaitAckTask(ArrayList<Group> groups, ArrayList<String> messageIds) {
        super("WaitAckTask");
        this.groups = groups;
        this.messageIds = messageIds;
    }

    public void setShowCompleteToast(boolean show) {
        showCompleteToast = show;
    }

    public void setSharePhoto(boolean sharePhoto) {
        this.sharePhoto = sharePhoto;
    }

    public void setShareVideo(boolean shareVideo) {
        this.shareVideo = shareVideo;
    }

    public void setSharePost(boolean sharePost) {
        this.sharePost = sharePost;
    }

    public boolean allAcked() {
        for (String id : messageIds) {
            MessageObj m = MessageManager.getInstance().getMessage(id);
            if (m != null && !"4".equals(m.getStatus())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        boolean acked = allAcked();
        while (!acked && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            acked = allAcked();
        }
        ULogUtility.writeLog("XMPP", "[WaitAckTask] groups=" + groups.size() + " messages=" + messageIds.size() + " acked=" + acked
                + " photo=" + sharePhoto + " video=" + shareVideo + " post=" + sharePost);
        if (acked && showCompleteToast) {
            PfCommon.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PfCommon.getContext(), R.string.u_share_complete, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

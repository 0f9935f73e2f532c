/*
 * Submits a user feedback form, with optional file attachments, to a server endpoint and returns
 * the parsed reply. FeedbackConfig carries preset app and device identifiers, FeedbackInfo copies
 * some of them and adds the form fields, and submitFeedback turns a FeedbackInfo into a request.
 * The steps run in a fixed chain: wait for the ready ApiClient, build the request, pass it through
 * the no-retry step, send it, then parse the response text into a FeedbackResult.
 */
package com.torletro.beautycircle.model.network;

import com.renvivel.model.Model;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NetworkFeedback {

    public static class FeedbackResult extends Model {

        public static final String STATUS_OK = "OK";
        public static final String STATUS_ERROR = "Error";

        /**
         * Filled from the server's JSON reply; the two constants above are the status values
         * defined for it.
         */
        public String status;
    }

    public static class FeedbackConfig implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Of these fields, apiUri, attachmentPath, versionUpgradeHistory and bNeedLog are never
         * copied into FeedbackInfo by its constructor.
         */
        public List<String> attachmentPath;

        public String apiUri;

        public String product;
        public String version;
        public String sr;
        public String hwid;
        public String phoneid;
        public String appversion;
        public String umaid;
        public String versionUpgradeHistory;
        public boolean bNeedLog = true;
    }

    public static class FeedbackInfo {

        public FeedbackInfo() {
        }

        /**
         * Copies only the seven identifier fields; a null config leaves every field null, like the
         * no-argument constructor.
         */
        public FeedbackInfo(FeedbackConfig config) {
            if (config != null) {
                product = config.product;
                version = config.version;
                sr = config.sr;
                hwid = config.hwid;
                phoneid = config.phoneid;
                appversion = config.appversion;
                umaid = config.umaid;
            }
        }

        public String product;
        public String version;
        public String versionType;
        public String timeZone;
        public String platform;
        public String osVersion;
        public String sr;
        public String lang;
        public String model;
        public String vendor;
        public String resolution;
        public String hwid;
        public String phoneid;
        public String appversion;
        public String umaid;
        public String email;
        public String question;
        public String codeName;
        public String rooted;
        /**
         * Each entry supplies the content, content type and file name of one file part; null sends
         * no files.
         */
        public ArrayList<NetworkFile.UploadFile> attachments;
    }

    /**
     * The returned task resolves to the parsed FeedbackResult. It is rejected with NOT_INITIALIZED
     * when apiUri is null and with BAD_REQUEST when info is null, checked in that order.
     */
    public static PromisedTask<?, ?, FeedbackResult> submitFeedback(final String apiUri, final FeedbackInfo info) {
        return ApiClient.getReadyTask().then(new PromisedTask<ApiClient, Void, NetRequest>() {
            @Override
            protected NetRequest run(ApiClient apiClient) {
                NetRequest request = null;
                // On missing input the error is reported and no request is passed on
                if (apiUri == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                } else if (info == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.BAD_REQUEST.getCode()));
                } else {
                    request = new NetRequest(apiUri);
                    // Some keys differ from the field names in case: versionType is sent as
                    // versiontype, timeZone as timezone, and codeName as codename.
                    request.addParam("product", info.product);
                    request.addParam("version", info.version);
                    request.addParam("versiontype", info.versionType);
                    request.addParam("timezone", info.timeZone);
                    request.addParam("platform", info.platform);
                    request.addParam("osversion", info.osVersion);
                    request.addParam("sr", info.sr);
                    request.addParam("lang", info.lang);
                    request.addParam("model", info.model);
                    request.addParam("vendor", info.vendor);
                    request.addParam("resolution", info.resolution);
                    request.addParam("hwid", info.hwid);
                    request.addParam("phoneid", info.phoneid);
                    request.addParam("appversion", info.appversion);
                    request.addParam("email", info.email);
                    request.addParam("question", info.question);
                    request.addParam("umaid", info.umaid);
                    request.addParam("codename", info.codeName);
                    request.addParam("rooted", info.rooted);

                    if (info.attachments != null) {
                        // Attachments are numbered from 1: attachment1, attachment2, ...
                        int i = 0;
                        for (NetworkFile.UploadFile attach : info.attachments) {
                            i++;
                            // Parts follow list order, so a list of three files yields
                            // attachment1, attachment2 and attachment3, the first entry being
                            // attachment1.
                            request.addFile("attachment" + i, attach.content, attach.contentType, attach.fileName);
                        }
                    }
                }
                // This is null whenever reject() was called above.
                return request;
            }
        }).then(NetTask.<NetRequest>getNoRetry()).then(ApiClient.getSendRequestTask()).then(new PromisedTask<String, Float, FeedbackResult>() {
            // Receives the response text produced by the send task after the request has passed
            // through the no-retry step.
            @Override
            protected FeedbackResult run(String response) {
                // Maps the JSON fields of the response onto a new FeedbackResult, so status
                // carries the server's reported outcome.
                return Model.modelFromJsonString(FeedbackResult.class, response);

            }

        });
    }

}

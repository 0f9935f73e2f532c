/*
 * Wraps the cloud-album endpoints in ApiClient.config.cloud, plus SKU and ID-system lookups at
 * ClientInfo URLs, as PromisedTask chains. Most methods build a Request once
 * ApiClient.getInstance() resolves, send it through a NetTask step and ApiClient.getExecutor(),
 * and parse the reply with Model.modelFromJsonString. Uploading takes two steps: getUploadUrls
 * pairs each returned upload slot with the caller's file info, and uploadAll then PUTs those files
 * one at a time. getCloudConfig, createFile and deleteFile also update CloudAlbumService's sync
 * flag from the usage figures in their replies.
 */
package com.torletro.beautycircle.model.network;

import android.text.format.DateUtils;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.google.common.base.Joiner;
import com.renvivel.model.Model;
import com.pf.common.cache.CachePolicies;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudApi {
    /**
     * retrieve the cloud album configuration
     */
    public static PromisedTask<?, Float, Cloud.Config> getCloudConfig(final String token) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                // The Request is built through Request.Builder, the token is its only parameter,
                // and replies are cached for an hour.
                Request req = new Request.Builder(ApiClient.config.cloud.getConfig).build();
                req.addParam("token", token);
                req.setAsync(true);
                req.setCachePolicy(new CachePolicies.TimeGapPolicy(DateUtils.HOUR_IN_MILLIS));
                return req;
            }
        }).then(NetTask.postWithDefaultRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.Config>() {
                    @Override
                    protected Cloud.Config run(String response) {
                        Cloud.Config result = Model.modelFromJsonString(Cloud.Config.class, response);
                        // A null parse result sets the flag to false; otherwise the flag is true
                        // only when used is at least totalSize.
                        CloudAlbumService.setSyncEnabled(result != null && result.used >= result.totalSize);
                        return result;
                    }
                });
    }

    /**
     * list the cloud log entries
     */
    public static PromisedTask<?, Float, Cloud.LogList> listLogs(final long userId, final long version, final String seq) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                // No async flag or cache policy is set, so this call keeps the Request defaults
                // for both.
                Request req = new Request(ApiClient.config.cloud.listLog);
                req.addParam("userId", userId);
                req.addParam("version", version);
                req.addParam("seq", seq);
                return req;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.LogList>() {
                    @Override
                    protected Cloud.LogList run(String response) {
                        return Model.modelFromJsonString(Cloud.LogList.class, response);
                    }
                });
    }

    /**
     * get the upload URLs for the given files
     * @param token the user token
     * @param version the cloud file list DB version
     * @param files list of files to be uploaded
     */
    public static PromisedTask<?, Float, Cloud.ListUploadFileResult> getUploadUrls(final String token, final long version, final ArrayList<Cloud.UploadFileInfo> files) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req = new Request(ApiClient.config.cloud.getUploadUrl);
                req.addParam("token", token);
                req.addParam("version", version);
                // addParam is called once per UploadFileInfo under the same files name, in list
                // order.
                for (Cloud.UploadFileInfo info: files) {
                    req.addParam("files", info);
                }
                return req;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.ListUploadFileResult>() {
                    @Override
                    protected Cloud.ListUploadFileResult run(String response) {
                        Cloud.ListUploadFileResult result = Model.modelFromJsonString(Cloud.ListUploadFileResult.class, response);
                        // A null parse result skips the pairing and is returned as null.
                        if (result != null) {
                            // Each returned UploadFile is matched back to the same files list that
                            // was sent, and its content type is copied over; uploadAll later reads
                            // uploadFileInfo.file and contentType from these entries.
                            for (Cloud.UploadFile uplInfo: result.results) {
                                uplInfo.uploadFileInfo = uplInfo.findMatchingInfo(files);
                                uplInfo.contentType = uplInfo.uploadFileInfo.contentType;
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * upload to all URLs listed in ListUploadFileResult.
     * @return the same ListUploadFileResult
     */
    public static PromisedTask<?, Float, Cloud.ListUploadFileResult> uploadAll(final Cloud.ListUploadFileResult upFiles) {

        // upFiles.results must be non-null and already paired by getUploadUrls, because uploadNext
        // reads uploadFileInfo from each entry; the final stage ignores the Void input and hands
        // back the upFiles object that was passed in.
        return uploadNext(upFiles.results.iterator()).then(
                new PromisedTask<Void, Float, Cloud.ListUploadFileResult>() {
                    @Override
                    protected Cloud.ListUploadFileResult run(Void o) {
                        return upFiles;
                    }
                });
    }

    /**
     * helper to upload each file, one after another
     */
    private static PromisedTask<?, Float, Void> uploadNext(final Iterator<Cloud.UploadFile> iterator) {
        // Uploads the files one after another; the first failure fails the whole chain.
        return new PromisedTask<Void, Float, Void>() {
            @Override
            protected Void run(Void o) throws TaskError {
                // The whole loop runs inside this single task: get() waits for each PutFileTask
                // before the next entry is taken, so files go out strictly in iterator order.
                while (iterator.hasNext()) {
                    Cloud.UploadFile uplInfo = iterator.next();
                    // The upload URL returned by the server is used directly as the request
                    // target.
                    Request req = new Request(uplInfo.upload.toString());
                    Map<String, String> headers = new HashMap<>();
                    // Every PUT carries the public-read ACL header and the content type copied
                    // from the matching UploadFileInfo in getUploadUrls.
                    headers.put("x-amz-acl", "public-read");
                    headers.put("Content-Type", uplInfo.uploadFileInfo.contentType);
                    req.setHeaders(headers);
                    new NetTask.PutFileTask(uplInfo.uploadFileInfo.file).start(req).get();
                }
                return null;
            }
        }.start(null);
    }

    /**
     * update the cloud file list DB
     */
    public static PromisedTask<?, Float, Cloud.CreateDeleteResult> createFile(final String token, final long version, final Cloud.CloudFileForCreate file, final long timeStamp, final String signature) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req = new Request(ApiClient.config.cloud.createFile);
                req.addParam("token", token);
                req.addParam("version", version);
                // timeStamp and signature go out unchanged alongside the file record; nothing here
                // computes or checks them.
                req.addParam("file", file);
                req.addParam("timeStamp",timeStamp);
                req.addParam("signature",signature);
                return req;
            }
        }).then(NetTask.getNoRetry())
                .then(new PromisedTask<NetTask.HttpResponse, Float, Cloud.CreateDeleteResult>() {
                    @Override
                    protected Cloud.CreateDeleteResult run(NetTask.HttpResponse response) {
                        Cloud.CreateDeleteResult result = Model.modelFromJsonString(Cloud.CreateDeleteResult.class, response.body);
                        // Uses the same rule as getCloudConfig: the flag is false on a null
                        // result, otherwise true only when used is at least totalSize.
                        CloudAlbumService.setSyncEnabled(result != null && result.used >= result.totalSize);
                        return result;
                    }
                });
    }

    /**
     * get cloud file list info
     */
    public static PromisedTask<?, Float, Cloud.ListFilesResult> listFiles(final long userId, final long version, final String seq, final boolean forceRefresh) {
        // Delegates with a null limit, so no limit parameter is sent. For example, listFiles(7, 3,
        // null, false) sends only userId 7 and version 3 under the one-hour cache policy.
        return listFilesWithLimit(userId,version,seq,null,forceRefresh);
    }


    /**
     * Works like listFiles but takes an optional page limit; a null seq or limit leaves that
     * parameter out of the request entirely.
     */
    public static PromisedTask<?, Float, Cloud.ListFilesResult> listFilesWithLimit(final long userId, final long version, final String seq, final Integer limit, final boolean forceRefresh) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req = new Request(ApiClient.config.cloud.listFiles);
                req.addParam("userId", userId);
                req.addParam("version", version);
                if (seq != null) {
                    req.addParam("seq", seq);
                }
                if (limit != null) {
                    req.addParam("limit",limit);
                }
                req.setAsync(true);
                // forceRefresh applies ForceExpiredPolicy instead of the one-hour time-gap policy.
                if (forceRefresh) {
                    req.setCachePolicy(new CachePolicies.ForceExpiredPolicy());
                } else {
                    req.setCachePolicy(new CachePolicies.TimeGapPolicy(DateUtils.HOUR_IN_MILLIS));
                }
                return req;
            }
        }).then(NetTask.getWithDefaultRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.ListFilesResult>() {
                    @Override
                    protected Cloud.ListFilesResult run(String response) {
                        return Model.modelFromJsonString(Cloud.ListFilesResult.class, response);
                    }
                });
    }

    /**
     * get cloud file detail
     */
    public static PromisedTask<?, Void, Cloud.GetCloudFileResult> getFileDetail(final long userId, final long version, final String fileName, final long createdTime) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req = new Request(ApiClient.config.cloud.getFileDetail);
                req.addParam("userId", userId);
                req.addParam("version", version);
                // Sends the same fileName and createdTime pair that deleteFile takes.
                req.addParam("fileName", fileName);
                req.addParam("createdTime", createdTime);
                return req;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, Cloud.GetCloudFileResult>() {
                    @Override
                    protected Cloud.GetCloudFileResult run(String response) {
                        return Model.modelFromJsonString(Cloud.GetCloudFileResult.class, response);
                    }
                });
    }


    /**
     * delete the cloud file in cloud file list DB
     */
    public static PromisedTask<?, Void, Cloud.CreateDeleteResult> deleteFile(final String token, final long version, final String fileName, final long createdTime) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                Request req = new Request(ApiClient.config.cloud.deleteFile);
                req.addParam("token", token);
                req.addParam("version", version);
                req.addParam("fileName", fileName);
                req.addParam("createdTime", createdTime);
                return req;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor())
                .then(new PromisedTask<String, Void, Cloud.CreateDeleteResult>() {
                    @Override
                    protected Cloud.CreateDeleteResult run(String response) {
                        Cloud.CreateDeleteResult result = Model.modelFromJsonString(Cloud.CreateDeleteResult.class, response);
                        // Deleting refreshes the sync flag with the same used-versus-totalSize
                        // rule as createFile and getCloudConfig.
                        CloudAlbumService.setSyncEnabled(result != null && result.used >= result.totalSize);
                        return result;
                    }
                });
    }

    /**
     * Get SKU information by a list of GUIDs
     */
    public static PromisedTask<?, ?, Cloud.GetSkuResponse> getSkuInfo(final Iterable<String> guids) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                // The URL comes from ClientInfo rather than ApiClient.config, and the client's
                // platform, product, version and format fields go out with every SKU query.
                final Request req = new Request(ClientInfo.getSkuUrl());
                req.addParam("platform", ClientInfo.platform);
                req.addParam("product", ClientInfo.product);
                req.addParam("version", ClientInfo.version);
                req.addParam("versiontype", ClientInfo.versionType);
                req.addParam("makeupVer", ClientInfo.makeupVersion);
                req.addParam("skuFormatVer", ClientInfo.skuFormatVersion);
                req.addParam("mainBody", true);
                // The guids are joined into one comma-separated value, so ["a", "b"] is sent as
                // guids=a,b.
                req.addParam("guids", Joiner.on(",").join(guids));
                return req;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor()).then(new PromisedTask<String, Void, Cloud.GetSkuResponse>() {
            @Override
            protected Cloud.GetSkuResponse run(String response) {
                return Model.modelFromJsonString(Cloud.GetSkuResponse.class, response);
            }
        });
    }

    /**
     * Get IDSystem data by a list of IDs
     */
    public static PromisedTask<?, ?, Cloud.GetIDSystemDataResponse> getIdSystemData(final String... ids) {
        return ApiClient.getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                final Request req = new Request(ClientInfo.getIdSystemUrl());
                // addParam is called once per id under the ids name, so calling with no ids sends
                // a request with no parameters.
                for (String id:ids){
                    req.addParam("ids",id);
                }
                req.setAsync(true);
                return req;
            }
        }).then(NetTask.getNoRetry()).then(ApiClient.getExecutor()).then(new PromisedTask<String, Void, Cloud.GetIDSystemDataResponse>() {
            @Override
            protected Cloud.GetIDSystemDataResponse run(String response) {
                return Model.modelFromJsonString(Cloud.GetIDSystemDataResponse.class, response);
            }
        });
    }
}

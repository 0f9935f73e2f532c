/*
 * Holds Gson models for an upload-URL reply: download and upload URLs plus the headers returned
 * with them.
 */
package com.torletro.beautycircle.utility.doserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pf.common.json.InheritedMarker;

public final class DoNetworkFile {
    private static final Gson gson = new Gson();

    @InheritedMarker
    public static class Header extends com.renvivel.model.Model {
        /**
         * These header names contain characters Java identifiers cannot, so SerializedName maps
         * them onto fields.
         */
        @SerializedName("Content-Type") public String contentType;
        @SerializedName("x-amz-acl") public String xAmzAcl;
    }

    @InheritedMarker
    public static class GetUploadUrlResult extends com.renvivel.model.Model {
        private String download;
        private String upload;
        private Header header;
    }

    @InheritedMarker
    public static class Result<T> extends com.renvivel.model.Model {
        /**
         * results is the primary key and result the alternate, the reverse of the brand envelope.
         */
        @SerializedName(alternate = { "result" }, value = "results")
        private T result;
    }
}

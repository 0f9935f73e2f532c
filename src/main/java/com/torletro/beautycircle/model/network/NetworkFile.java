/*
 * Prepares photos for upload and posts them to the file-upload endpoint named in ApiClient's
 * config. prepareUpload scales a bitmap and encodes it as JPEG. It then fills an UploadInfo with
 * the bytes, a file name, an MD5 hex checksum and the scaled size. createUploadParams wraps the
 * same result together with a Uri. The uploadFile methods wait for the ApiClient instance, build a
 * multipart Request from the config, post it and parse the response body into an UploadFileResult.
 * upload computes the checksum itself from the bytes it sends.
 */
package com.torletro.beautycircle.model.network;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renvivel.model.Model;
import com.renvivel.utility.ImageUtils;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** File uploads to the beauty circle: a photo for a post, a shared image, a feedback attachment. */
public class NetworkFile {

    /**
     * uploadFile sends the constant's name() as the fileType parameter, so renaming a constant
     * changes the value the server receives.
     */
    public enum FileType {
        Photo, Share, Avatar, Cover
    }

    /** A file sent with a form, such as a feedback attachment. */
    public static class UploadFile {
        public byte[] content;
        public String contentType;
        public String fileName;
    }

    public static class UploadFileResult extends Model {
        /**
         * Filled from the upload response body by Model.modelFromJsonString in uploadFile.
         */
        public Long fileId;
        public Uri originalUrl;
    }

    /** The metadata kept with an uploaded photo. */
    public static class UploadMetadata extends Model {
        /**
         * prepareUpload sets width and height from the scaled bitmap, so they describe the bytes
         * that are sent rather than the input bitmap.
         */
        public Integer width;
        public Integer height;
        /**
         * Not set anywhere in this class; a caller fills it when needed.
         */
        public Integer isDefaultCover;
        public String redirectUrl;
    }

    /** A photo made ready to upload: its bytes, name, checksum and metadata. */
    public static class UploadInfo {
        public byte[] data;
        public String fileName;
        /**
         * Lowercase hex MD5 of data, 32 characters, as produced by md5.
         */
        public String checksum;
        /**
         * Created up front so that prepareUpload can assign width and height straight into it.
         */
        public UploadMetadata metadata = new UploadMetadata();
    }

    public static class UploadParams {
        public byte[] data;
        public String mimeType;
        public String name;
        public Uri file;
    }

    /** JPEG bytes of the bitmap, scaled as the setting says; null when it can't be encoded. */
    public static UploadInfo prepareUpload(Bitmap bitmap, ImageUtils.CompressSetting setting, String fileName, Integer quality) {
        if (bitmap == null) {
            return null;
        }
        // The bitmap returned by the setting is both encoded and measured, so the metadata matches
        // the encoded image.
        Bitmap scaled = setting.apply(bitmap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null quality means 90. compress reports failure by returning false, and then no
        // UploadInfo is made.
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality == null ? 90 : quality, out)) {
            return null;
        }
        UploadInfo info = new UploadInfo();
        info.data = out.toByteArray();
        // With no name given, one is built from the current time in milliseconds, in the form
        // photo_<millis>.jpg.
        info.fileName = fileName != null ? fileName : "photo_" + System.currentTimeMillis() + ".jpg";
        info.checksum = md5(info.data);
        info.metadata.width = scaled.getWidth();
        info.metadata.height = scaled.getHeight();
        return info;
    }

    public static UploadParams createUploadParams(Bitmap thumbnail, Uri file) {
        // Encodes at the bitmap's own size with the default quality of 90 and a generated name.
        UploadInfo info = prepareUpload(thumbnail, ImageUtils.CompressSetting.NoResize, null, null);
        UploadParams params = new UploadParams();
        params.file = file;
        params.mimeType = "image/jpeg";
        // When the thumbnail is null or cannot be encoded, data and name stay null, but file and
        // mimeType are still set.
        if (info != null) {
            params.data = info.data;
            params.name = info.fileName;
        }
        return params;
    }

    /** Sends the file in a multipart form; the server answers the new file's id and address. */
    public static PromisedTask<?, Float, UploadFileResult> uploadFile(final String token, final FileType fileType, final String fileName,
            final String checksum, final String metadata, final byte[] data) {
        // The public form fixes the MIME type to image/jpeg; upload reaches the private form with
        // a type of its own.
        return uploadFile(token, fileType, "image/jpeg", fileName, checksum, metadata, data);
    }

    private static PromisedTask<?, Float, UploadFileResult> uploadFile(final String token, final FileType fileType, final String mimeType,
            final String fileName, final String checksum, final String metadata, final byte[] data) {
        // Runs once ApiClient is ready. Without an upload URL in the config it rejects with
        // NOT_INITIALIZED and returns no request, so the chain stops before any post.
        PromisedTask<ApiClient, Float, Request> build = new PromisedTask<ApiClient, Float, Request>() {
            @Override
            protected Request run(ApiClient client) {
                if (ApiClient.config.file == null || ApiClient.config.file.uploadFile == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                    return null;
                }
                Request request = new Request(ApiClient.config.file.uploadFile);
                request.addParam("token", token);
                request.addParam("fileType", fileType.name());
                request.addParam("fileName", fileName);
                request.addParam("checksum", checksum);
                request.addParam("metadata", metadata);
                // The bytes go in a multipart part named file, with the given MIME type and file
                // name.
                request.addFile("file", data, mimeType, fileName);
                return request;
            }
        };
        // Feeds the client instance into build. The chain returned below is hung on build, so it
        // continues once build has produced its Request.
        ApiClient.getInstance().then(build);
        // The request goes through NetTask.postNoRetry, then continues on ApiClient's executor,
        // where the response body is parsed.
        return build.then(NetTask.postNoRetry()).then(ApiClient.getExecutor()).then(new PromisedTask<String, Float, UploadFileResult>() {
            @Override
            protected UploadFileResult run(String body) {
                return Model.modelFromJsonString(UploadFileResult.class, body);
            }
        });
    }

    public static PromisedTask<?, Float, UploadFileResult> upload(String token, FileType fileType, String mimeType, String fileName, String file, byte[] data) {
        // The checksum is computed from the same bytes that are sent, and no metadata is sent.
        return uploadFile(token, fileType, mimeType, fileName, md5(data), null, data);
    }

    private static String md5(byte[] data) {
        // Null data gives a null checksum instead of the digest of an empty input.
        if (data == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // %02x keeps two digits per byte and prints a negative byte in its unsigned form:
                // 0x0f becomes 0f and -1 becomes ff, so the 16 digest bytes give 32 characters.
                // Locale.US keeps the digits ASCII.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}

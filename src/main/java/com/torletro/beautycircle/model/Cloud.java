/*
 * Groups data classes for cloud files: listed files, fetched file images, upload and create
 * requests, size results, logs, config and SKU records. Uploads start from an UploadFileInfo built
 * from a local file, pass through UploadFile entries in a ListUploadFileResult, and end in a
 * CloudFileForCreate. Its image, thumb, look and after fields are filled by matching each entry's
 * fileType string to a field name. FileType names link these steps, so its constants must keep
 * matching those field names.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.renvivel.model.Model;
import com.pf.common.utility.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Cloud extends Model {
    /**
     * Formats a Date as 17 digits from the year down to milliseconds, with no separators;
     * CloudFileForCreate uses it for localTime.
     */
    public static final String LOCALTIME_FORMAT = "yyyyMMddHHmmssSSS";

    public static String sSavePhotoPath;

    /**
     * Member of ListFilesResult
     */
    public static class CloudFile extends Model {
        public String fileName;
        public Uri downloadUrl;
        public String localTime;
        public Date createdTime;
        public transient int type;

        /**
         * Shared by all CloudFile instances; ids start again from zero in each process, since
         * nothing here stores them.
         */
        private static AtomicLong sIdGenerator = new AtomicLong();

        private static ConcurrentHashMap<String, Long> sKeyIds = new ConcurrentHashMap<String, Long>();

        /**
         * Maps the download URL string, or localTime when there is no URL, to a number that stays
         * the same for that key during the process. If two threads miss on the same key,
         * putIfAbsent keeps one number and the other thread adopts it, leaving a gap in the
         * sequence. With neither key present it returns 0.
         */
        @Override
        public Long getId() {
            String keyword = downloadUrl != null ? downloadUrl.toString() : localTime;
            if (keyword == null) {
                return 0L;
            }
            Long result = sKeyIds.get(keyword);
            if (result == null) {
                result = sIdGenerator.getAndIncrement();
                Long existing = sKeyIds.putIfAbsent(keyword, result);
                if (existing != null) {
                    result = existing;
                }
            }
            return result;
        }

        /**
         * A file named a.jpg created at 1500 ms gives a.jpg-1500, and one with no creation time
         * gives a.jpg-null.
         */
        public String getFileKey() {
            return fileName + "-" + (createdTime == null ? "null" : createdTime.getTime() + "");
        }
    }

    public static class ListFilesResult extends Model {
        public ArrayList<CloudFile> results;
        public String seq;
    }

    public static class GetCloudFileResult extends Model {
        public String localTime;
        public ImageInfo image;
        public ImageInfo thumb;
        public ImageInfo look;
        public ImageInfo after;
        public String metadata;
    }

    public static class ImageInfo extends Model {
        public String downloadUrl;
        public Long createdTime;
    }

    public static class SystemDataResult extends Model {
        public String id;
        public String payload;
    }

    public static class GetIDSystemDataResponse extends Model {
        public ArrayList<SystemDataResult> result;
        public String status;
    }

    /**
     * Constant names become UploadFileInfo.fileType strings and are looked up as
     * CloudFileForCreate field names by reflection.
     */
    public enum FileType {
        thumb,
        image,
        look,
        after
    }

    public static class CloudFileForCreate extends Model {
        public String localTime;
        public UploadFile image;
        public UploadFile thumb;
        public UploadFile look;
        public UploadFile after;
        public String metadata;

        /**
         * listUploadFileResult.results must not be null, since the loop sits outside the try. An
         * entry whose fileType names no public field, or whose uploadFileInfo is null, is skipped
         * silently, and with two entries of one type the later one wins. localTime falls back to
         * the current time.
         */
        public CloudFileForCreate(ListUploadFileResult listUploadFileResult, String srcMetadata) {
            for (UploadFile item : listUploadFileResult.results) {
                try {
                    CloudFileForCreate.class.getField(item.uploadFileInfo.fileType).set(this, copyUploadFile(item));
                } catch (Exception e) {
                }
            }
            localTime = DateUtils.format(listUploadFileResult.localTime != null? listUploadFileResult.localTime : new Date(System.currentTimeMillis()), Cloud.LOCALTIME_FORMAT);
            metadata = srcMetadata;
        }

        /**
         * fileSize comes from the local file's current length, not from the source's fileSize;
         * fileType, upload and uploadFileInfo are not copied.
         */
        private UploadFile copyUploadFile(UploadFile src) {
            UploadFile dst = new UploadFile();
            dst.fileName = src.fileName;
            dst.fileSize = src.uploadFileInfo.file.length();
            dst.download = src.download;
            dst.createdTime = src.createdTime;
            dst.contentType = src.contentType;
            return dst;
        }
    }

    public static class UploadFile extends Model {
        public String fileName;
        public String fileType;
        public Long fileSize;
        public Uri upload;
        public Uri download;
        public Date createdTime;
        public String contentType = "application/octet-stream";
        public transient UploadFileInfo uploadFileInfo;

        /**
         * Returns the first non-null info whose fileName and fileType are non-empty and equal to
         * this entry's and whose createdTime has the same millisecond value, or null. Both
         * createdTime values must be non-null for any item that reaches that comparison.
         */
        public UploadFileInfo findMatchingInfo(ArrayList<UploadFileInfo> uploadFileInfos) {
            UploadFileInfo dstUploadFileInfo = null;
            for (UploadFileInfo item : uploadFileInfos) {
                if (item == null) {
                    continue;
                }
                if (TextUtils.isEmpty(item.fileName) || !item.fileName.equals(fileName)) {
                    continue;
                }
                if (TextUtils.isEmpty(item.fileType) || !item.fileType.equals(fileType)) {
                    continue;
                }
                if (item.createdTime.getTime() != createdTime.getTime()) {
                    continue;
                }
                dstUploadFileInfo = item;
                break;
            }
            return dstUploadFileInfo;
        }

    }

    public static class UploadFileInfo extends Model {
        public transient File file;
        public String fileName;
        public String fileType;
        public String contentType = "application/octet-stream";
        public Date createdTime;

        /**
         * Throws IllegalArgumentException for a null or missing file. The content type comes from
         * the name's extension through MimeTypeMap and keeps the octet-stream default when no type
         * is known. createdTime is the file's last-modified time, which findMatchingInfo later
         * compares.
         */
        public UploadFileInfo(File _file, FileType type) {
            if (_file == null || !_file.exists()) {
                throw new IllegalArgumentException("File not exists: " + (_file == null ? "null" : _file.getAbsolutePath()));
            }
            file = _file;
            fileName = file.getName();
            fileType = type.name();
            // get mime-type
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if (extension != null) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (!TextUtils.isEmpty(mimeType)) {
                    contentType = mimeType;
                }
            }
            createdTime = new Date(file.lastModified());
        }
    }

    public static class ListUploadFileResult extends Model {
        public ArrayList<UploadFile> results;
        public transient String metadata;
        public transient Date localTime;
    }

    public static class CreateDeleteResult extends Model {
        public long fileSize = 0;
        public long totalSize = 0;
        public long used = 0;
        public Uri thumb;
    }

    public static class CloudLog extends Model {
        public String fileName;
        public Date createdTime;
    }

    public static class LogList extends Model {
        public String seq;
        public ArrayList<CloudLog> results;
    }

    public static class Config extends Model {
        public long totalSize;
        public long version;
        public long used;
        public Date lastModified;
        public transient long userId;
    }

    public static class GetSkuResponse extends Model {
        public String status;
        public ArrayList<Sku> skus;
    }

    public static class Sku extends Model {
        public String info;
        public String skuGUID;
        public Long skuId;
        public String skuName;
        public String skuLongName;
        public String type;
        public String subType;
        public String vendor;
        public Long customerId;
        public Long startDate;
        public Long endDate;
        public Integer statusCode;
        public String content_zip;
        public String content_zip_md5;
        public String sku_images_dfp_zip;
        public String sku_images_dfp_zip_md5;
        public String sku_images_room_zip;
        public String sku_images_room_zip_md5;
        public Long lastModified;
        public ArrayList<SkuItem> items;
        public ArrayList<SkuSubItem> subItems;
        public Boolean hide;
    }

    public static class SkuItem extends Model {
        public String itemGUID;
        public String info;
        public String itemDescription;
        public String shoppingURL;
        public String moreInfoURL;
        public String freeSampleURL;
        public String roomActionURL;
        public Boolean hot;
        public String itemThumbnailURL;
    }

    public static class SkuSubItem extends Model {
        public String subitemGUID;
        public String moreInfoURL;
    }
}

package com.torletro.you.pages;

import android.util.Pair;

import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.FileUtility;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * This class prepares voice, video and image payloads and opens PUT connections for them.
 * Preparation and connection building run on separate threads and meet through the semaphores
 * below.
 */
public class UploadMediaHelper {
    /**
     * This is the retry limit for uploads. It starts at 2 and is raised when multipart video is
     * prepared.
     */
    static private int maxRetryCount = 2;

    private boolean hasPhoto;

    private String smallImagePath;
    private String bigImagePath;

    private UploadUtils.UploadInfo imageInfo;
    private UploadUtils.UploadInfo bigImgInfo;

    private boolean hasVideo;

    private String videoPath;
    private String bigPhotoId;

    private UploadUtils.UploadInfo voiceInfo;
    private UploadUtils.UploadInfo videoInfo;
    private UploadUtils.VideoUploadInfo multipartInfo;

    /**
     * This names which payload and connection slot a call works on. VIDEO_IMG is the thumbnail
     * sent with a video.
     */
    public enum MediaType {
        VOICE, VIDEO, BIG_IMG, SMALL_IMG, VIDEO_IMG
    }

    private String videoCompleteUrl;

    private Date startTime, endTime;
    private Date videoTimeout;

    private ImageItem photoItem;
    private VideoItem videoItem;

    /**
     * Each prepare method releases one of these permits when it ends. Connection builders wait on
     * them before reading the prepared data.
     */
    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    final Semaphore imageSemaphore;

    /**
     * These are recreated by each connection build and released once the attempt is over.
     */
    Semaphore connVoiceSync;
    Semaphore connVideoSync;
    Semaphore connSmallSync;
    Semaphore connBigSync;
    Semaphore connVideoImgSync;

    private HttpURLConnection voiceConnection;
    private DataOutputStream voiceStream;
    private HttpURLConnection videoConnection;
    private DataOutputStream videoStream;
    private HttpURLConnection smallImgConn;
    private DataOutputStream smallImgOut;
    private HttpURLConnection bigImgConnection;
    private DataOutputStream bigImgOut;

    // Prepare photo data.
    public boolean prepareUploadMediaPhoto() {
        boolean returnVal = true;
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== start");

        try {
            // With no photo or no item, nothing is prepared and the method still returns true.
            if (hasPhoto && photoItem != null) {
                String photoUri = String.valueOf(photoItem.getId());
                String folderPath = photoItem.getPath();

                long startTagTime = System.currentTimeMillis();
                UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== enter");
                Pair<String, String> newImg = FileUtility.obtainImages(photoUri, folderPath, -1, false);
                UploadUtils.logInfo("UploadMediaHelperV2",
                        "[prepareUploadMediaPhoto] CLUtility.obtainImages() ==== leave ("
                        + (System.currentTimeMillis() - startTagTime) + " ms)");

                // A null pair from obtainImages means the images could not be produced. The method
                // then returns false with the paths unchanged.
                if (newImg == null) {
                    UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== obtain images fail !!!!");
                    returnVal = false;
                } else {
                    smallImagePath = newImg.first;
                    bigImagePath = newImg.second;

                    if (imageInfo == null) {
                        imageInfo = new UploadUtils.UploadInfo();
                    }
                    Pair<Integer, Integer> dimNails;
                    dimNails = FileUtility.getImageDimension(smallImagePath);
                    imageInfo.width = dimNails.first;
                    imageInfo.height = dimNails.second;

                    imageInfo.displayName = photoItem.getDisplayName();
                    imageInfo.fileName = new File(smallImagePath).getName();

                    // The whole file is read into memory, and the md5 field keeps whatever
                    // setUploadContext returns for those bytes.
                    imageInfo.data = UploadUtils.readFile(smallImagePath);
                    imageInfo.md5 = setUploadContext(imageInfo.data);

                    if (bigImgInfo == null) {
                        bigImgInfo = new UploadUtils.UploadInfo();
                    }
                    dimNails = FileUtility.getImageDimension(bigImagePath);
                    bigImgInfo.width = dimNails.first;
                    bigImgInfo.height = dimNails.second;

                    bigImgInfo.displayName = photoItem.getDisplayName();
                    bigImgInfo.fileName = new File(bigImagePath).getName();

                    bigImgInfo.data = UploadUtils.readFile(bigImagePath);
                    bigImgInfo.md5 = setUploadContext(bigImgInfo.data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaPhoto] Exception =", e.getMessage());
            returnVal = false;
        }

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== smfPreparePhotoSync.release(1) ==== ");
        // The permit is released on every path, including failure and "nothing to prepare".
        // Connection builders block on this semaphore, so skipping the release would leave them
        // waiting forever.
        imageSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaPhoto]: ==== done !!!!");
        return returnVal;
    }

    /**
     * This fills imageInfo from the video thumbnail and videoInfo from the video file, then works
     * out the part count when multipartInfo exists. It returns false if a file is missing or
     * anything throws.
     */
    public boolean prepareUploadMediaVideo(){
        UploadUtils.logInfo("UploadMediaHelperV2", " [prepareUploadMediaVideo]: ==== start");
        boolean returnVal = true;
        String errMsg = "error";

        try {
            // This runs before the hasVideo check. A null videoItem therefore throws, the
            // exception is caught below, and the method returns false.
            smallImagePath = videoItem.getThumbnailPath();

            if (hasVideo && new File(videoPath).exists() && new File(smallImagePath).exists()) {
                if (imageInfo == null) {
                    imageInfo = new UploadUtils.UploadInfo();
                }

                Pair<Integer, Integer> dimNails = FileUtility.getImageDimension(smallImagePath);
                imageInfo.width = dimNails.first;
                imageInfo.height = dimNails.second;

                imageInfo.displayName = videoItem.getDisplayName();
                imageInfo.fileName = videoItem.getDisplayName();

                imageInfo.data = UploadUtils.readFile(smallImagePath);
                imageInfo.md5 = setUploadContext(imageInfo.data);

                if (videoInfo == null) {
                    videoInfo = new UploadUtils.UploadInfo();
                }

                // Video bytes are not held in memory. The upload reads from filePath, and fileSize
                // becomes the fixed Content-Length.
                videoInfo.data = null;
                videoInfo.filePath = videoPath;
                videoInfo.fileSize = new File(videoPath).length();

                // File MD5
                videoInfo.md5 = computeFileMd5(videoPath);

                if (null != multipartInfo) {
                    multipartInfo.partCount = chunkCount(MediaType.VIDEO, videoInfo);
                    // Multipart is used only for two or more parts. A file that fits in one part
                    // is uploaded as a single PUT.
                    multipartInfo.multipartEnabled = multipartInfo.partCount > 1L;
                    // This field is static, so the value is shared by every helper instance and
                    // stays in place for later uploads. For example, 5 parts give 10 retries.
                    maxRetryCount = (int) multipartInfo.partCount * 2;
                    if (multipartInfo.multipartEnabled) {
                        UploadUtils.logInfo("UploadMediaHelperV2",
                                "[prepareUploadMediaVideo] Enable Multipart size=" + multipartInfo.partCount +
                                " and Max retry count=" + maxRetryCount);
                    }
                }

                videoInfo.displayName = (videoItem != null) ? videoItem.getDisplayName() : "";
                videoInfo.fileName = (videoItem != null) ? videoItem.getDisplayName() : "";

            } else {
                // Only the first failing condition is reported: video file, then thumbnail, then
                // hasVideo.
                if (!new File(videoPath).exists()) {
                    errMsg = String.format("[prepareUploadMediaVideo] Video path dose not exist!! (%s)", videoPath);
                } else if (!new File(smallImagePath).exists()) {
                    errMsg = String.format("[prepareUploadMediaVideo] Video thumbnail path dose not exist!! (%s)", smallImagePath);
                } else if (!hasVideo) {
                    errMsg = "[prepareUploadMediaVideo] No video item";
                }
                UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaVideo] Prepare upload video failed: " + errMsg);
                returnVal = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVideo] Exception =", e.getMessage());
            returnVal = false;
        }
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== smfPrepareVideoSync.release(1) ==== ");
        videoSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaVideo]: ==== done !!!!");

        return returnVal;
    }

    private boolean hasDoodle;
    private boolean hasLocationSnap;
    private DoodleItem doodleItem;
    private String locationSnapPath;

    /**
     * A doodle uses the same small and big image slots as a photo, so only one of them can be
     * prepared at a time.
     */
    public boolean prepareUploadMediaDoodle() {
        boolean returnVal = true;
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== start");

        try {
            if (hasDoodle && doodleItem != null) {
                // Returning false here does not stop the work. The doodle still replaces the image
                // paths and both infos below.
                if (hasPhoto) {
                    UploadUtils.logInfo("UploadMediaHelperV2",
                            "[prepareUploadMediaDoodle]: ==== already had photo to upload, cannot upload doodle !!!!");
                    returnVal = false;
                }
                smallImagePath = doodleItem.thumb;
                bigImagePath = doodleItem.path;

                if (imageInfo == null) {
                    imageInfo = new UploadUtils.UploadInfo();
                }
                Pair<Integer, Integer> dimNails;
                dimNails = FileUtility.getImageDimension(smallImagePath);
                imageInfo.width = dimNails.first;
                imageInfo.height = dimNails.second;

                imageInfo.displayName = new File(smallImagePath).getName();
                imageInfo.fileName = new File(smallImagePath).getName();

                imageInfo.data = UploadUtils.readFile(smallImagePath);
                imageInfo.md5 = setUploadContext(imageInfo.data);

                if (bigImgInfo == null) {
                    bigImgInfo = new UploadUtils.UploadInfo();
                }
                dimNails = FileUtility.getImageDimension(bigImagePath);
                bigImgInfo.width = dimNails.first;
                bigImgInfo.height = dimNails.second;

                bigImgInfo.displayName = new File(bigImagePath).getName();
                bigImgInfo.fileName = new File(bigImagePath).getName();

                bigImgInfo.data = UploadUtils.readFile(bigImagePath);
                bigImgInfo.md5 = setUploadContext(bigImgInfo.data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaDoodle] Exception =", e.getMessage());
            returnVal = false;
        }

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== smfPreparePhotoSync.release(1) ==== ");
        imageSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaDoodle]: ==== done !!!!");
        return returnVal;
    }


    /**
     * A location snapshot fills only the small image.
     */
    public boolean prepareUploadMediaLocationSnap() {
        boolean returnVal = true;
        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== start");

        try {
            if (hasLocationSnap && locationSnapPath != null) {
                // Returning false here does not stop the work. The snapshot still replaces
                // imageInfo below.
                if (hasPhoto) {
                    UploadUtils.logInfo("UploadMediaHelperV2",
                            "[prepareUploadMediaLocationSnap]: ==== already had photo to upload, cannot upload Location snapshot image !!!!");
                    returnVal = false;
                }
                smallImagePath = locationSnapPath;
                bigImagePath = null;

                if (imageInfo == null) {
                    imageInfo = new UploadUtils.UploadInfo();
                }
                Pair<Integer, Integer> dimNails;
                dimNails = FileUtility.getImageDimension(smallImagePath);
                imageInfo.width = dimNails.first;
                imageInfo.height = dimNails.second;

                imageInfo.displayName = new File(smallImagePath).getName();
                imageInfo.fileName = new File(smallImagePath).getName();

                imageInfo.data = UploadUtils.readFile(smallImagePath);
                imageInfo.md5 = setUploadContext(imageInfo.data);

                // A location snapshot has no big image.
                bigImgInfo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap] Exception =", e.getMessage());
            returnVal = false;
        }

        UploadUtils.logInfo("UploadMediaHelperV2",
                "[prepareUploadMediaLocationSnap]: ==== smfPreparePhotoSync.release(1) ==== ");
        imageSemaphore.release(1);

        UploadUtils.logInfo("UploadMediaHelperV2", "[prepareUploadMediaLocationSnap]: ==== done !!!!");
        return returnVal;
    }

    /**
     * This waits for the matching preparation, drops any old connection and opens a new one with
     * up to three attempts. It stores the connection in the slot for that type and signals the
     * matching conn semaphore. It returns true only if a connection was opened.
     */
    private boolean buildConnection2(String uploadURL, MediaType next) {
        boolean returnVal = false;
        DataOutputStream outStream = null;
        UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== start");
        HttpURLConnection uConnection = null;
        int dataLength = 0;


        if (next == MediaType.VOICE) {

            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== voice (uploadURL = [" + uploadURL + "])");
            try {
                // -- wait for the voice data to be prepared
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
                // Taking the permit and giving it straight back means "wait until preparation has
                // finished" without using up the permit. VIDEO and VIDEO_IMG both wait on
                // videoSemaphore, and SMALL_IMG and BIG_IMG both wait on imageSemaphore, so each
                // of them must return the permit for the other.
                voiceSemaphore.acquire(1);
                voiceSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== fail !!!! ");
                return returnVal;
            }

            // A new zero-permit semaphore is made on every call and released exactly once below,
            // whether or not the connection succeeded. A waiter must fetch this field after the
            // call has begun, because a semaphore taken from an earlier call is never released
            // again.
            connVoiceSync = new Semaphore(0, true);

            uConnection = voiceConnection;
            outStream = voiceStream;
            if (voiceInfo != null && voiceInfo.data != null)
                dataLength = voiceInfo.data.length;

        } else if (next == MediaType.VIDEO) {

            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== small (uploadURL = [" + uploadURL + "])");
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return returnVal;
            }

            this.connVideoSync = new Semaphore(0, true);

            uConnection = videoConnection;
            outStream = videoStream;
            // This expects prepareUploadMediaVideo to have filled videoInfo. There is no null
            // check here, unlike the voice and image branches.
            dataLength = (int) videoInfo.fileSize;

        } else if (next == MediaType.VIDEO_IMG) {
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                videoSemaphore.acquire(1);
                videoSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
                return returnVal;
            }

            this.connVideoImgSync = new Semaphore(0, true);

            // VIDEO_IMG shares the smallImgConn and smallImgOut slots with SMALL_IMG, so building
            // one replaces the other's connection.
            uConnection = smallImgConn;
            outStream = smallImgOut;
            // The thumbnail bytes come from imageInfo, which prepareUploadMediaVideo fills.
            dataLength = imageInfo.data.length;


        } else if (next == MediaType.SMALL_IMG) {
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== enter ");
                imageSemaphore.acquire(1);
                imageSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== fail !!!! ");
                return returnVal;
            }

            this.connSmallSync = new Semaphore(0, true);

            uConnection = smallImgConn;
            outStream = smallImgOut;
            if (imageInfo != null && imageInfo.data != null)
                dataLength = imageInfo.data.length;
        } else if (next == MediaType.BIG_IMG) {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== big (uploadURL = [" + uploadURL + "])");
            try {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== enter ");
                imageSemaphore.acquire(1);
                imageSemaphore.release(1);
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== fail !!!! ");
                return returnVal;
            }

            this.connBigSync = new Semaphore(0, true);

            uConnection = bigImgConnection;
            outStream = bigImgOut;
            // A location snapshot sets bigImgInfo to null, so a BIG_IMG connection for it is
            // opened with a zero-length body.
            if (bigImgInfo != null && bigImgInfo.data != null)
                dataLength = bigImgInfo.data.length;
        }

        // Any earlier connection for this media type is closed before reconnecting. Errors from
        // closing are logged and do not stop the new attempt.
        try {
            if (outStream != null) {
                outStream.close();
            }
            if (uConnection != null) {
                uConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildConnection] Exception =", e.getMessage());
        }

        // First try OkHttp, then retry twice with the default HttpURLConnection.
        Pair<HttpURLConnection, DataOutputStream> result = tryConnect2(uploadURL, false, dataLength);
        if (result == null) {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 1 ##### ");
            result = tryConnect2(uploadURL, true, dataLength);

            if (result == null) {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== retry tryConnect() 2 ##### ");
                result = tryConnect2(uploadURL, true, dataLength);
            }
        }

        if (next == MediaType.VOICE) {
            // On failure the fields keep their previous objects, which were closed and
            // disconnected above.
            if (result != null) {
                voiceConnection = result.first;
                voiceStream = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVoiceSync.release(1) ==== ");
            // This is released even when result is null. The signal means the attempt is over, not
            // that it worked, so a waiter must also check the connection fields or the returned
            // flag.
            connVoiceSync.release(1);

        } else if (next == MediaType.VIDEO) {
            if (result != null) {
                videoConnection = result.first;
                videoStream = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoSync.release(1) ==== ");
            connVideoSync.release(1);

        } else if (next == MediaType.VIDEO_IMG) {
            if (result != null) {
                smallImgConn = result.first;
                smallImgOut = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnVideoImgSync.release(1) ==== ");
            this.connVideoImgSync.release(1);

        } else if (next == MediaType.SMALL_IMG) {
            if (result != null) {
                smallImgConn = result.first;
                smallImgOut = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnSmallSync.release(1) ==== ");
            this.connSmallSync.release(1);

        } else if (next == MediaType.BIG_IMG) {
            if (result != null) {
                bigImgConnection = result.first;
                bigImgOut = result.second;
            }
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection]: ==== smfConnBigSync.release(1) ==== ");
            connBigSync.release(1);
        }

        UploadUtils.logInfo("UploadMediaHelperV2", "[buildConnection] ======== done !!");
        returnVal = (result != null);
        return returnVal;
    }

    /**
     * This reopens the connection for one video part, sized to that part.
     */
    private boolean buildSinglePartConnection(MediaType mediaType, int uploadIndex) {
        DataOutputStream outStream = null;
        boolean returnVal = false;
        UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection] ======== start(index=" + uploadIndex + ")");
        HttpURLConnection uConnection = null;
        int dataLength = 0;
        // Only VIDEO parts are handled. For any other type the URL stays empty, so every attempt
        // fails and false is returned.
        String uploadUrl = "";
        UploadUtils.VideoUploadInfo.UploadPart uploadPart = null;
        if (mediaType == MediaType.VIDEO) {
          // An index with no part returns false without closing or opening anything.
          uploadPart = multipartInfo.getPart(uploadIndex);
          if (uploadPart == null) {
              return returnVal;
          }
          uploadUrl = uploadPart.uploadUrl;
          try {
              // -- wait for video data to be prepared ready.
              UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
              videoSemaphore.acquire(1);
              videoSemaphore.release(1);
              UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
          } catch (InterruptedException e1) {
              e1.printStackTrace();
              UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
              return returnVal;
          }

          uConnection = uploadPart.connection;
          outStream = uploadPart.outputStream;
          dataLength = (int) uploadPart.size;
        }
        try {
            if (outStream != null) {
                outStream.close();
            }
            if (uConnection != null) {
                uConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[buildSinglePartConnection] Exception =", e.getMessage());
        }

        Pair<HttpURLConnection, DataOutputStream> result = tryConnect2(uploadUrl, false, dataLength);
        if (result == null) {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 1 ##### ");
            result = tryConnect2(uploadUrl, true, dataLength);
            if (result == null) {
                UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection]: ==== retry tryConnect() 2 ##### ");
                result = tryConnect2(uploadUrl, true, dataLength);
            }
        }
        // Connection and stream are stored on the part only when an attempt succeeded.
        if (result != null) {
            if (mediaType == MediaType.VIDEO) {
                uploadPart.connection = result.first;
                uploadPart.outputStream = result.second;
            }
        } else {
            UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection] Error!!! result==null");
        }
        returnVal = (result != null);
        UploadUtils.logInfo("UploadMediaHelperV2", "[buildSinglePartConnection] ======== done !!");
        return returnVal;
    }

    /**
     * This opens a fixed-length PUT connection, through OkHttp or the platform HttpURLConnection.
     * It returns null when anything fails.
     */
    private Pair<HttpURLConnection, DataOutputStream> tryConnect2(String uploadURL, boolean defaultConn, int dataLength) {
        UploadUtils.logInfo("UploadMediaHelperV2", "[tryConnect] ======== start");

        HttpURLConnection uConnection = null;
        DataOutputStream outStream = null;

        try {
            URL requestURL = new URL(uploadURL);

            if (defaultConn) {
                uConnection = (HttpURLConnection) requestURL.openConnection();
                UploadUtils.logInfo("UploadMediaHelperV2", "[tryConnect] Use Default HttpURLConnection");
            } else {
                OkHttpClient client = new OkHttpClient();
                client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
                client.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);
                // The connect, read and write timeouts are each 30 s and apply only to the OkHttp
                // attempt. The platform connection keeps its own defaults.
                client.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
                OkUrlFactory factory = new OkUrlFactory(client);
                uConnection = factory.open(requestURL);
                UploadUtils.logInfo("UploadMediaHelperV2", "[tryConnect] Use OkHttp");
            }
            uConnection.setRequestMethod("PUT");

            uConnection.setRequestProperty("Accept-Encoding", "");
            uConnection.setRequestProperty("User-Agent", "");
            uConnection.setRequestProperty("Content-Type", "");
            // This asks the server to close the connection after the response, so connections are
            // not reused between uploads.
            uConnection.setRequestProperty("Connection", "close");

            uConnection.setDoInput(true);
            uConnection.setDoOutput(true);
            // The body must be exactly dataLength bytes. If a caller writes more or fewer bytes,
            // the request fails. A missing payload gives 0, which means an empty body.
            uConnection.setFixedLengthStreamingMode(dataLength);

            // Opening the output stream is what actually connects. Any exception from here or
            // above is logged and swallowed, so the result is null and the caller may retry.
            outStream = new DataOutputStream(uConnection.getOutputStream());
        } catch (SocketException se) {
            se.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SocketException =", se.getMessage());
        } catch (EOFException eofe) {
            eofe.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] EOFException =", eofe.getMessage());
        } catch (SSLException sselel) {
            sselel.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] SSLException =", sselel.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] IOException =", ioe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[tryConnect] Exception =", e.getMessage());
        }

        if (uConnection == null || outStream == null) {
            return null;
        } else {
            return Pair.create(uConnection, outStream);
        }
    }

}

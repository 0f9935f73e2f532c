/*
 * Downloads a fixed set of sample photos together with their face-landmark .ini files, copies each
 * photo into the shared export folder, and later reads a sample's .ini back into face data for a
 * photo record. startDownload runs on a PromisedTask, clears earlier exports, and calls
 * fetchSampleList, which asks the network layer for the URLs of sampleKeys and fills downloadQueue
 * with every key whose .ini or exported JPEG is absent. downloadNext takes the head of that queue,
 * downloads and unzips it, copies the JPEG out, and through a 200 ms Handler delay calls itself
 * again until the queue is empty, reporting to a single DownloadListener. The queue, counters,
 * cancelled and exportFailed flags and current tasks are static and shared by all these steps;
 * each new start cancels the task held in these fields, and cancelDownload stops the chain.
 * isDownloaded and getFeaturePointFromFile map a record's file name to
 * sampleDirectory/<name>/<name>.ini.
 */
package com.renvivel.ycf.utility;

import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.os.Handler;

import com.torletro.youcammakeup.jniproxy.FaceEar;
import com.torletro.youcammakeup.jniproxy.FaceEye;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FeatureDozen;
import com.torletro.youcammakeup.jniproxy.FeatureDuo;
import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.FeatureQuadLips;
import com.torletro.youcammakeup.jniproxy.FeatureSingle;
import com.torletro.youcammakeup.jniproxy.VenusPoint;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadUriTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.ZipUtils;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.venus.VenusHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SampleDownloader {
    /**
     * Resolved once at class load to <files dir>/download/sample_source/ with a trailing
     * separator, so getSampleDirectory can append a name directly; each sample gets its own
     * subfolder below it.
     */
    public static final String sampleDirectory = Globals.getInstance().getFilesDir().getAbsolutePath() + Globals.fileSeparator + "download" + Globals.fileSeparator + "sample_source" + Globals.fileSeparator;
    /**
     * Size of downloadQueue at the moment fetchSampleList filled it; startDownload resets it to 0
     * before each fetch.
     */
    public static int totalCount = 0;
    /**
     * Items still queued; refreshed from downloadQueue.size() after each item finishes, so it
     * already excludes the item that downloadNext has taken.
     */
    public static int remainingCount = 0;
    /**
     * Items waiting to download, in sampleKeys order; downloadNext removes index 0 before starting
     * it, so the list only holds items not yet begun.
     */
    public static ArrayList<DownloadItem> downloadQueue = new ArrayList();
    /**
     * Names whose exported JPEGs startDownload deletes from the export folder before a fresh run.
     */
    private static final String[] sampleNames;
    /**
     * Keyed by the six sample base names; isDownloaded uses only containsKey, so the keys alone
     * decide which records count as samples.
     */
    private static Map<String, String> sampleValues = new HashMap<String, String>();
    /**
     * Outer task of the current run; startDownload cancels and replaces it, and cancelDownload
     * cancels and clears it.
     */
    private static PromisedTask<Void, Void, Void> downloadTask = null;
    /**
     * Task that starts one item's download; downloadNext cancels the previous one before creating
     * the next.
     */
    private static PromisedTask<Void, Void, Void> itemDownloadTask = null;
    /**
     * Request for the sample URLs, kept so a new fetch or cancelDownload can cancel it.
     */
    private static GetDownloadItemsTask sampleListTask = null;
    /**
     * Created during class initialization with the no-argument constructor, so it posts to the
     * Looper of the thread that loads this class; that thread needs a Looper or construction
     * throws.
     */
    private static Handler handler = new Handler();
    /**
     * The pending delayed call to downloadNext, kept so cancelDownload can remove it from the
     * handler before it runs.
     */
    private static Runnable retryRunnable = null;
    /**
     * Set by cancelDownload and cleared by startDownload; scheduleNext checks it so no further
     * item is posted after a cancel.
     */
    private static boolean cancelled = false;
    /**
     * Set when copying any extracted JPEG to the export folder throws; it blocks the downloaded
     * flag for the rest of the run and is reset in startDownload.
     */
    private static boolean exportFailed = false;

    static {
        sampleNames = new String[]{"YouCamPerfect Sample-3", "YouCamPerfect Sample-5", "YouCamPerfect Sample-6", "YouCamPerfect Sample-7", "YouCamPerfect Sample-8", "YouCamPerfect Sample-9"};

        // Values are read from preferences with an empty default; the code in this class relies
        // only on the keys.
        sampleValues.put("YouCamPerfectSample-3", PreferenceHelper.getString("YouCamPerfectSample-3", ""));
        sampleValues.put("YouCamPerfectSample-5", PreferenceHelper.getString("YouCamPerfectSample-5", ""));
        sampleValues.put("YouCamPerfectSample-6", PreferenceHelper.getString("YouCamPerfectSample-6", ""));
        sampleValues.put("YouCamPerfectSample-7", PreferenceHelper.getString("YouCamPerfectSample-7", ""));
        sampleValues.put("YouCamPerfectSample-8", PreferenceHelper.getString("YouCamPerfectSample-8", ""));
        sampleValues.put("YouCamPerfectSample-9", PreferenceHelper.getString("YouCamPerfectSample-9", ""));
    }

    /**
     * This order is the download order: fetchSampleList walks it to build downloadQueue, and it is
     * also the key list sent with GetDownloadItemsTask.
     */
    public static String[] sampleKeys = {"YouCamPerfectSample-7", "YouCamPerfectSample-9", "YouCamPerfectSample-8", "YouCamPerfectSample-6", "YouCamPerfectSample-5", "YouCamPerfectSample-3"};


    /**
     * Returns the hex text of a digest, two lowercase digits per byte in array order; a null array
     * gives an empty string rather than null.
     */
    public static String bytesToHex(byte[] md5Bytes) {
        String md5Str = "";

        if (md5Bytes != null) {
            for (int i = 0; i < md5Bytes.length; i++) {
                // The byte is masked to 0..255 and 0x100 is added so its base-16 text always has
                // three digits; substring(1) drops the leading 1 and keeps a leading zero. For
                // 0x0a: 10 + 256 = 266, text "10a", result "0a"; for byte -1: 255 + 256 = 511,
                // "1ff", result "ff".
                md5Str += Integer.toString((0x00ff & md5Bytes[i]) + 0x100 , 16).substring(1);
            }
        }

        return md5Str;
    }

    /**
     * Streams the file through an MD5 digest in 1024-byte chunks and returns its hex form. Any
     * exception, such as a missing or unreadable file, is logged and gives null, so callers read
     * null as "the file could not be read".
     */
    public static String computeFileMd5(String filePath) {
        String md5Str = null;

        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filePath);

            byte[] buffer = new byte[1024];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int numRead = 0 ;

            // read returns -1 at end of stream, which ends the loop; a 0-byte read is skipped by
            // the check below and adds nothing to the digest.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);

                if (numRead > 0) {
                    md5.update(buffer, 0, numRead);
                }
            }

            md5Str = bytesToHex(md5.digest());
        }
        catch(Exception ex) {
            Log.e("BC_LOG", "md5 checking fail");
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex2) {
                    Log.e("BC_LOG", "inputStream close fail");
                }
            }
        }

        return md5Str;
    }

    /**
     * A null record gives null; otherwise the image DAO's file path is hashed, so a null result
     * also means the file could not be read.
     */
    public static String getItemMd5(PhotoRecord photoRecord) {
        String md5Str = null;

        if (photoRecord != null) {
            String filePath = DatabaseProvider.getImageDao().getFilePath(photoRecord);

            md5Str = computeFileMd5(filePath);
        }

        return md5Str;
    }

    /**
     * Finds the .ini stored with the downloaded sample whose name matches the record's file, reads
     * its numbered values into face landmarks scaled to the record's image size, and returns them
     * with the face rectangle. It returns null for a null record, a name that cannot be derived, a
     * missing .ini, or an IOException while reading.
     */
    public static VenusHelper.FaceData getFeaturePointFromFile(PhotoRecord photoRecord) {
        VenusHelper.FaceData faceFeature = null;
        FaceFeatures features = new FaceFeatures();
        FaceRect faceRect = new FaceRect();
        String filePath = null;
        String itemNamePrefix = null;

        if (photoRecord != null) {
            filePath = DatabaseProvider.getImageDao().getFilePath(photoRecord);

            if (filePath != null) {
                // Takes the last '/'-separated segment of the path as the file name.
                String[] items = filePath.split("/");

                if (items != null) {
                    itemNamePrefix = items[items.length - 1];
                }
            }

            Point referenceSize = photoRecord.getReferenceSize();
            // Factor by which stored coordinates are scaled: image width 2000 with reference width
            // 1000 gives 2.0, so a stored 150 becomes 300. Only the x sizes are used, so both axes
            // share this one factor.
            float mScaleRatio = (float) photoRecord.getImageSize().x / referenceSize.x;

            String postfix = null;
            if (itemNamePrefix != null) {
                // The name is cut only when its last dot-separated part is "jpg" or "JPG", and
                // then to the text before the first dot: "a.b.jpg" becomes "a", while "x.png"
                // stays "x.png".
                String[] items = itemNamePrefix.split("\\.");

                if (items.length > 1) {
                    postfix = items[items.length - 1];
                }

                if ((postfix != null) && (postfix.equals("jpg") || postfix.equals("JPG"))) {
                    itemNamePrefix = items[0];
                }
            }

            // A null name, coming from a null path, skips the lookup and leaves the result null.
            if (itemNamePrefix == null) {
                Log.e("BC_LOG", "getFeaturePointFromFile: no file");
            }
            else {
                // For name "s" this is sampleDirectory + "s/s.ini" with the platform separator;
                // when no file is there, reader stays null and the method returns null.
                String candidatePath = getIniPath(itemNamePrefix);

                BufferedReader reader = null;

                try {
                    File candidate = new File(candidatePath);
                    if (candidate.exists()) {
                        InputStream is = new FileInputStream(candidate);
                        reader = new BufferedReader(new InputStreamReader(is));
                    }

                    if (reader != null) {
                        String line;
                        int index = 0;

                        FaceEye eyeL = new FaceEye();
                        FaceEye eyeR = new FaceEye();
                        FaceEar earL = new FaceEar();
                        FaceEar earR = new FaceEar();
                        FeatureDozen leftEyebrow = new FeatureDozen();
                        FeatureDozen rightEyebrow = new FeatureDozen();
                        FeatureQuadLips lips = new FeatureQuadLips();
                        FeatureSingle topLip = new FeatureSingle();
                        FeatureDozen blush = new FeatureDozen();
                        FeatureQuad leftEyeTop = new FeatureQuad();
                        FeatureQuad rightEyeTop = new FeatureQuad();
                        float[] angle = new float[3];

                        VenusPoint point = new VenusPoint();

                        // Each "key=value" line is one value; the line position decides the target (x/y pairs, then rect and angles).
                        while ((line = reader.readLine()) != null) {
                            // Splitting on '=' drops trailing empty strings, so a line with no '='
                            // or nothing after it has length 1 and is skipped without advancing
                            // index; only lines that carry a value are counted. Float.parseFloat
                            // throws NumberFormatException on non-numeric text, which is not an
                            // IOException and so is not caught by this method.
                            String[] values = line.split("=");
                            if (values.length > 1) {
                                // Every value is multiplied by the ratio here, rectangle and angle
                                // values included; the angle branches divide it out again.
                                float value = Float.parseFloat(values[1]) * mScaleRatio;

                                // Even indices set x on the shared scratch point and the following
                                // odd index sets y and hands the point to one landmark setter, so
                                // the file must give x before y for each point.
                                if (index == 0) {
                                    point.setX(value);
                                }
                                else if (index == 1) {
                                    point.setY(value);
                                    leftEyeTop.setFirst(point);
                                }
                                else if (index == 2) {
                                    point.setX(value);
                                }
                                else if (index == 3) {
                                    point.setY(value);
                                    leftEyeTop.setSecond(point);
                                }
                                else if (index == 4) {
                                    point.setX(value);
                                }
                                else if (index == 5) {
                                    point.setY(value);
                                    leftEyeTop.setThird(point);
                                }
                                else if (index == 6) {
                                    point.setX(value);
                                }
                                else if (index == 7) {
                                    point.setY(value);
                                    leftEyeTop.setFourth(point);
                                }
                                else if (index == 8) {
                                    // Indices 8 to 17 fill the left eye in the order left, top,
                                    // right, bottom, center; 26 to 35 repeat that order for the
                                    // right eye, after 18 to 25 give the right eye's four top
                                    // points.
                                    point.setX(value);
                                }
                                else if (index == 9) {
                                    point.setY(value);
                                    eyeL.setLeft(point);
                                }
                                else if (index == 10) {
                                    point.setX(value);
                                }
                                else if (index == 11) {
                                    point.setY(value);
                                    eyeL.setTop(point);
                                }
                                else if (index == 12) {
                                    point.setX(value);
                                }
                                else if (index == 13) {
                                    point.setY(value);
                                    eyeL.setRight(point);
                                }
                                else if (index == 14) {
                                    point.setX(value);
                                }
                                else if (index == 15) {
                                    point.setY(value);
                                    eyeL.setBottom(point);
                                }
                                else if (index == 16) {
                                    point.setX(value);
                                }
                                else if (index == 17) {
                                    point.setY(value);
                                    eyeL.setCenter(point);
                                }
                                else if (index == 18) {
                                    point.setX(value);
                                }
                                else if (index == 19) {
                                    point.setY(value);
                                    rightEyeTop.setFirst(point);
                                }
                                else if (index == 20) {
                                    point.setX(value);
                                }
                                else if (index == 21) {
                                    point.setY(value);
                                    rightEyeTop.setSecond(point);
                                }
                                else if (index == 22) {
                                    point.setX(value);
                                }
                                else if (index == 23) {
                                    point.setY(value);
                                    rightEyeTop.setThird(point);
                                }
                                else if (index == 24) {
                                    point.setX(value);
                                }
                                else if (index == 25) {
                                    point.setY(value);
                                    rightEyeTop.setFourth(point);
                                }
                                else if (index == 26) {
                                    point.setX(value);
                                }
                                else if (index == 27) {
                                    point.setY(value);
                                    eyeR.setLeft(point);
                                }
                                else if (index == 28) {
                                    point.setX(value);
                                }
                                else if (index == 29) {
                                    point.setY(value);
                                    eyeR.setTop(point);
                                }
                                else if (index == 30) {
                                    point.setX(value);
                                }
                                else if (index == 31) {
                                    point.setY(value);
                                    eyeR.setRight(point);
                                }
                                else if (index == 32) {
                                    point.setX(value);
                                }
                                else if (index == 33) {
                                    point.setY(value);
                                    eyeR.setBottom(point);
                                }
                                else if (index == 34) {
                                    point.setX(value);
                                }
                                else if (index == 35) {
                                    point.setY(value);
                                    eyeR.setCenter(point);
                                }
                                else if (index == 36) {
                                    // Indices 36 to 43 give the four lip points, and 44 to 55 the
                                    // first six blush points.
                                    point.setX(value);
                                }
                                else if (index == 37) {
                                    point.setY(value);
                                    lips.setFirst(point);
                                }
                                else if (index == 38) {
                                    point.setX(value);
                                }
                                else if (index == 39) {
                                    point.setY(value);
                                    lips.setSecond(point);
                                }
                                else if (index == 40) {
                                    point.setX(value);
                                }
                                else if (index == 41) {
                                    point.setY(value);
                                    lips.setThird(point);
                                }
                                else if (index == 42) {
                                    point.setX(value);
                                }
                                else if (index == 43) {
                                    point.setY(value);
                                    lips.setFourth(point);
                                }
                                else if (index == 44) {
                                    point.setX(value);
                                }
                                else if (index == 45) {
                                    point.setY(value);
                                    blush.setFirst(point);
                                }
                                else if (index == 46) {
                                    point.setX(value);
                                }
                                else if (index == 47) {
                                    point.setY(value);
                                    blush.setSecond(point);
                                }
                                else if (index == 48) {
                                    point.setX(value);
                                }
                                else if (index == 49) {
                                    point.setY(value);
                                    blush.setThird(point);
                                }
                                else if (index == 50) {
                                    point.setX(value);
                                }
                                else if (index == 51) {
                                    point.setY(value);
                                    blush.setFourth(point);
                                }
                                else if (index == 52) {
                                    point.setX(value);
                                }
                                else if (index == 53) {
                                    point.setY(value);
                                    blush.setFifth(point);
                                }
                                else if (index == 54) {
                                    point.setX(value);
                                }
                                else if (index == 55) {
                                    point.setY(value);
                                    blush.setSixth(point);
                                }
                                else if (index == 56) {
                                    // Indices 56 and 57 give the single top-lip point; 58 to 73
                                    // then give, per side, ear top and bottom followed by two
                                    // eyebrow points, left side first.
                                    point.setX(value);
                                }
                                else if (index == 57) {
                                    point.setY(value);
                                    topLip.setPoint(point);
                                }
                                else if (index == 58) {
                                    point.setX(value);
                                }
                                else if (index == 59) {
                                    point.setY(value);
                                    earL.setTop(point);
                                }
                                else if (index == 60) {
                                    point.setX(value);
                                }
                                else if (index == 61) {
                                    point.setY(value);
                                    earL.setBottom(point);
                                }
                                else if (index == 62) {
                                    point.setX(value);
                                }
                                else if (index == 63) {
                                    point.setY(value);
                                    leftEyebrow.setFirst(point);
                                }
                                else if (index == 64) {
                                    point.setX(value);
                                }
                                else if (index == 65) {
                                    point.setY(value);
                                    leftEyebrow.setSecond(point);
                                }
                                else if (index == 66) {
                                    point.setX(value);
                                }
                                else if (index == 67) {
                                    point.setY(value);
                                    earR.setTop(point);
                                }
                                else if (index == 68) {
                                    point.setX(value);
                                }
                                else if (index == 69) {
                                    point.setY(value);
                                    earR.setBottom(point);
                                }
                                else if (index == 70) {
                                    point.setX(value);
                                }
                                else if (index == 71) {
                                    point.setY(value);
                                    rightEyebrow.setFirst(point);
                                }
                                else if (index == 72) {
                                    point.setX(value);
                                }
                                else if (index == 73) {
                                    point.setY(value);
                                    rightEyebrow.setSecond(point);
                                }
                                else if (index == 74) {
                                    point.setX(value);
                                }
                                else if (index == 75) {
                                    point.setY(value);
                                    blush.setEighth(point);
                                }
                                else if (index == 76) {
                                    point.setX(value);
                                }
                                else if (index == 77) {
                                    point.setY(value);
                                    blush.setSeventh(point);
                                }
                                else if (index == 78) {
                                    point.setX(value);
                                }
                                else if (index == 79) {
                                    point.setY(value);
                                    blush.setTenth(point);
                                }
                                else if (index == 80) {
                                    point.setX(value);
                                }
                                else if (index == 81) {
                                    point.setY(value);
                                    blush.setNinth(point);
                                }
                                else if (index == 82) {
                                    point.setX(value);
                                }
                                else if (index == 83) {
                                    point.setY(value);
                                }
                                else if (index == 84) {
                                    point.setX(value);
                                }
                                else if (index == 85) {
                                    point.setY(value);
                                }
                                else if (index == 86) {
                                    // Indices 86 to 89 fill blush thirteenth and fourteenth.
                                    point.setX(value);
                                }
                                else if (index == 87) {
                                    point.setY(value);
                                    blush.setThirteenth(point);
                                }
                                else if (index == 88) {
                                    point.setX(value);
                                }
                                else if (index == 89) {
                                    point.setY(value);
                                    blush.setFourteenth(point);
                                }
                                else if (index == 90) {
                                    point.setX(value);
                                }
                                else if (index == 91) {
                                    point.setY(value);
                                }
                                else if (index == 92) {
                                    point.setX(value);
                                }
                                else if (index == 93) {
                                    point.setY(value);
                                }
                                else if (index == 94) {
                                    point.setX(value);
                                }
                                else if (index == 95) {
                                    point.setY(value);
                                }
                                else if (index == 102) {
                                    // Indices 96 to 101 match no branch and are only counted.
                                    // Indices 102 to 105 give the face rectangle after scaling,
                                    // truncated toward zero by the int cast: a stored 100.7 with
                                    // ratio 1.0 gives 100.
                                    faceRect.setLeft((int) value);
                                }
                                else if (index == 103) {
                                    faceRect.setTop((int) value);
                                }
                                else if (index == 104) {
                                    faceRect.setRight((int) value);
                                }
                                else if (index == 105) {
                                    faceRect.setBottom((int) value);
                                }
                                else if (index == 106) {
                                    // Dividing by the ratio undoes the scaling applied above, so
                                    // angles keep their stored values: 30 times 2.0 is 60, divided
                                    // back to 30. Any index above 108 is counted and ignored.
                                    angle[0] = value / mScaleRatio;
                                }
                                else if (index == 107) {
                                    angle[1] = value / mScaleRatio;
                                }
                                else if (index == 108) {
                                    angle[2] = value / mScaleRatio;
                                }

                                ++index;
                            }
                        }

                        // Landmarks that a short file never reaches stay as their constructors
                        // left them; the features are assembled even when the file holds no
                        // values.
                        features.setLeftEyeTop(leftEyeTop);
                        features.setRightEyeTop(rightEyeTop);
                        features.setLeftEye(eyeL);
                        features.setRightEye(eyeR);
                        features.setLeftEar(earL);
                        features.setRightEar(earR);
                        features.setLeftEyebrow(leftEyebrow);
                        features.setRightEyebrow(rightEyebrow);
                        features.setTopLip(topLip);
                        features.setBlush(blush);
                        features.setLips(lips);

                        // Any .ini that opens and reads without exception yields non-null data,
                        // however few lines it had.
                        faceFeature = new VenusHelper.FaceData(faceRect, features);

                        reader.close();
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    Log.e("BC_LOG", "getFeaturePointFromFile: get feature point fail.");
                }
            }
        }

        return faceFeature;
    }

    /**
     * Builds the .ini path inside the sample's own folder: name "s" gives
     * <sampleDirectory>s/s.ini.
     */
    private static String getIniPath(String fileName) {
        return getSampleDirectory(fileName) + fileName + ".ini";
    }

    /**
     * Appends the name and a trailing separator to sampleDirectory; DownloadItem.directory is
     * built with it, and the zip path and the exported JPEG's source path are both built under it.
     */
    private static String getSampleDirectory(String fileName) {
        return sampleDirectory + fileName + Globals.fileSeparator;
    }

    /**
     * Returns the record's file name without its last extension, so "a.b.jpg" gives "a.b", unlike
     * getFeaturePointFromFile, which would give "a". A name whose only dot is its first character,
     * such as ".x", stays whole because the index must exceed 0; a null record or path gives null.
     */
    public static String getFileBaseName(PhotoRecord record) {
        String result = null;

        if (record != null) {
            String filePath = DatabaseProvider.getImageDao().getFilePath(record);

            if (filePath != null) {
                result = new File(filePath).getName();
                int index = result.lastIndexOf(".");
                if (index > 0) {
                    result = result.substring(0, index);
                }
            }
        }

        return result;
    }

    /**
     * True only when the record's file can be hashed, its base name is one of the six keys in
     * sampleValues, and that sample's .ini exists. Only the digest being non-null is checked, not
     * its value.
     */
    public static boolean isDownloaded(PhotoRecord record) {
        boolean isDownloaded = false;

        if (record != null) {
            String md5 = getItemMd5(record);
            String baseName = getFileBaseName(record);

            if (md5 != null && baseName != null && sampleValues.containsKey(baseName)) {
                String checkPath = getIniPath(baseName);
                File check = new File(checkPath);

                if (check.exists()) {
                    isDownloaded = true;
                }
            }
        }

        return isDownloaded;
    }

    /**
     * Progress callbacks for one run: onStart once with the queue size, onProgress after each item
     * with the count still queued, onComplete when nothing is left, onFailure when the URL request
     * is cancelled, and onError with a message when that request fails. The calls come from task,
     * network and handler callbacks, not from the caller's stack.
     */
    public interface DownloadListener {
        void onStart(int total);
        void onProgress(int remaining);
        void onComplete();
        void onFailure();
        void onError(String errorMessage);
    }

    /**
     * Starts or restarts a run. Clearing cancelled first lets scheduleNext continue after an
     * earlier cancelDownload, and any earlier outer task is cancelled before the new one replaces
     * it.
     */
    public static void startDownload(final DownloadListener listener) {
        cancelled = false;

        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }

        downloadTask = new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) {
                // When the downloaded flag is already stored, the listener gets onComplete without
                // onStart and nothing is fetched.
                if (PreferenceHelper.isSampleDownloaded()) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
                else {
                    String exportPath = Exporter.getExportPath();

                    for (String key : sampleNames) {
                        String exportFileName = key + ".jpg";
                        String exportFullPath = exportPath + Globals.fileSeparator + exportFileName;
                        File exportFile = new File(exportFullPath);

                        // Removing an earlier export and asking the media scanner to scan its path
                        // keeps the system media index in step with the deleted file.
                        if (exportFile.exists()) {
                            exportFile.delete();

                            MediaScannerConnection.scanFile(Globals.getInstance(), new String[] {exportFullPath}, null, null);
                        }
                    }

                    // Counters and exportFailed are reset before the fetch so a new run does not
                    // inherit counts or a failure from the previous one.
                    totalCount = 0;
                    remainingCount = 0;
                    exportFailed = false;

                    fetchSampleList(listener);
                }

                return null;
            }
        }.start(null);
    }

    /**
     * One queued sample: url from the server response, directory from getSampleDirectory, zipPath
     * as <directory><key>.zip, and fileName as <key>.jpg, the name the JPEG is expected to have
     * both in the sample directory and in the export folder.
     */
    private static class DownloadItem {
        public String url = null;
        public String directory = null;
        public String zipPath = null;
        public String fileName = null;
    }

    /**
     * Requests URLs for all sampleKeys and rebuilds downloadQueue in the result callback. A
     * previous request is cancelled and its callback cleared first, so a stale result cannot
     * refill the queue.
     */
    private static void fetchSampleList(final DownloadListener listener) {

        if (sampleListTask != null) {
            sampleListTask.cancel();
            sampleListTask.clearCallback();
            sampleListTask = null;
        }

        NetworkManager networkManager = NetworkManager.getInstance();
        sampleListTask = new GetDownloadItemsTask(sampleKeys, new GetDownloadItemsTask.DownloadItemsCallback() {
            @Override
            public void onResult(GetDownloadItemsResponse result) {
                // The queue is rebuilt from scratch on every result rather than appended to.
                downloadQueue.clear();

                String exportPath = Exporter.getExportPath();

                for (String key : sampleKeys) {
                    // These paths match the ones downloadNext writes, so an item completed in an
                    // earlier run is recognized here and not queued again.
                    String exportFileName = key + ".jpg";
                    String exportFullPath = exportPath + Globals.fileSeparator + exportFileName;
                    File exportFile = new File(exportFullPath);

                    String checkPath = getIniPath(key);
                    File check = new File(checkPath);

                    // A key is queued when its .ini or its exported JPEG is missing. With six keys
                    // of which two are complete, four items are queued and onStart(4) follows.
                    if (!check.exists() || !exportFile.exists()) {
                        DownloadItem item = new DownloadItem();

                        item.url = result.getItemUrl(key);
                        item.directory = getSampleDirectory(key);
                        item.zipPath = item.directory + key + ".zip";
                        item.fileName = exportFileName;

                        downloadQueue.add(item);
                    }
                }

                // Both counters start equal; remainingCount then falls by one per finished item
                // through scheduleNext.
                totalCount = downloadQueue.size();
                remainingCount = totalCount;

                // An empty queue means every sample is already in place, so the flag is stored and
                // onComplete is sent without onStart.
                if (totalCount > 0) {
                    if (listener != null) {
                        listener.onStart(totalCount);
                    }

                    downloadNext(listener);
                }
                else {
                    PreferenceHelper.setSampleDownloaded();

                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }

            @Override
            public void onError(TaskError error) {
                if (listener != null) {
                    // A null error is replaced with a generic exception so getErrorMessage still
                    // receives an argument.
                    listener.onError(NetworkManager.getErrorMessage(error != null ? error.getException() : new Exception("Unknown")));
                }
            }

            @Override
            public void onCancel(Void param) {
                // A cancelled request reports onFailure, not onError.
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
        networkManager.addTask(sampleListTask);
    }

    /**
     * Handles one item per call: takes the head of downloadQueue, downloads its zip, extracts it,
     * copies the JPEG to the export folder, then schedules the next call. The chain ends when a
     * call finds the queue empty and sends onComplete, which happens one call after the last item
     * finished.
     */
    private static void downloadNext(final DownloadListener listener) {
        if (itemDownloadTask != null) {
            itemDownloadTask.cancel();
            itemDownloadTask = null;
        }

        itemDownloadTask = new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) {
                // Reached after the final item's scheduleNext, so onComplete arrives about 200 ms
                // after the last item finished.
                if (downloadQueue.size() == 0) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
                else {
                    NetworkManager networkManager = NetworkManager.getInstance();
                    DownloadItem item = downloadQueue.get(0);
                    // Removing the head before the download starts makes downloadQueue.size()
                    // count only untouched items, which scheduleNext reports as remaining.
                    downloadQueue.remove(0);

                    networkManager.download(item.url, item.directory, item.zipPath, new DownloadUriTask.DownloadCallback() {
                        @Override
                        public void onResult(File outputDirectory) {
                            // A null result from ZipUtils.extractZip skips the export and the flag
                            // step, but scheduleNext below still moves on to the next item.
                            File extractDirectory = ZipUtils.extractZip(new File(item.directory), outputDirectory);

                            if (extractDirectory != null) {
                                String exportPath = Exporter.getExportPath();
                                File exportPathDirectory = new File(exportPath);

                                // Creates the export folder on first use so the FileOutputStream
                                // below can open its file.
                                if (!exportPathDirectory.exists()) {
                                    exportPathDirectory.mkdirs();
                                }

                                // Only a JPEG named item.fileName at the top of the extracted
                                // directory is exported. Without it nothing is copied, yet the
                                // flag below may still be set.
                                String exportSrcPath = item.directory + item.fileName;
                                String exportFullPath = exportPath + Globals.fileSeparator + item.fileName;

                                File exportSrcFile = new File(exportSrcPath);
                                File exportFullFile = new File(exportFullPath);

                                // Any earlier export is removed before copying, so when the source
                                // JPEG is missing the export folder ends up without this sample.
                                if (exportFullFile.exists()) {
                                    exportFullFile.delete();
                                }

                                if (exportSrcFile.exists()) {
                                    try (InputStream inputStream = new FileInputStream(exportSrcFile);
                                         OutputStream outputStream = new FileOutputStream(exportFullFile)) {

                                        byte[] buffer = new byte[1024];
                                        int count;

                                        // Copies in 1024-byte chunks until read returns -1 at end
                                        // of file.
                                        while ((count = inputStream.read(buffer)) > 0) {
                                             outputStream.write(buffer, 0, count);
                                        }

                                        inputStream.close();
                                        outputStream.close();

                                        // Asks the media scanner to index the new file so it is
                                        // listed as media on the device.
                                        MediaScannerConnection.scanFile(Globals.getInstance(), new String[]{exportFullPath}, null, null);
                                    }
                                    catch (Exception ex) {
                                        // On any failure the partial copy is deleted and
                                        // exportFailed is set, which keeps the flag from being
                                        // stored for the rest of this run.
                                        ex.printStackTrace();
                                        exportFullFile.delete();
                                        exportFailed = true;
                                    }
                                }

                                // This is set only after the extraction that empties the queue,
                                // and only if no export failed, so missing samples keep it false.
                                if (downloadQueue.isEmpty() && !exportFailed) {
                                    PreferenceHelper.setSampleDownloaded();
                                }
                            }
                            scheduleNext();
                        }

                        @Override
                        public void onProgress(ImmutableFraction progress) {

                        }

                        // Cancellation calls nothing, so a cancelled download ends the chain here
                        // and no further progress or completion is reported.
                        @Override
                        public void onCancel(Void param) {

                        }

                        @Override
                        public void onError(com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError error) {
                            // A failed download skips the item: it is not put back, exportFailed
                            // is not touched, and the next item proceeds.
                            scheduleNext();
                        }

                        // Does nothing once cancelled is set; otherwise reports the remaining
                        // count and posts downloadNext on the handler after 200 ms, keeping the
                        // runnable so cancelDownload can remove it.
                        public void scheduleNext() {
                            if (!cancelled) {
                                remainingCount = downloadQueue.size();

                                if (listener != null) {
                                    listener.onProgress(remainingCount);
                                }

                                retryRunnable = new Runnable() {
                                    public void run() {
                                        downloadNext(listener);
                                    }
                                };

                                handler.postDelayed(retryRunnable, 200);
                            }
                        }

                    });
                }

                return null;
            }
        }.start(null);
    }

    /**
     * Stops a run at any stage: the flag keeps scheduleNext from posting more work, the three
     * tasks are cancelled, and a pending delayed downloadNext is removed before it runs. It also
     * calls cancelAll on the shared NetworkManager instance.
     */
    public static void cancelDownload() {
        SampleDownloader.cancelled = true;

        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }

        if (itemDownloadTask != null) {
            itemDownloadTask.cancel();
            itemDownloadTask = null;
        }

        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }

        if (sampleListTask != null) {
            sampleListTask.cancel();
            sampleListTask = null;
        }

        NetworkManager.getInstance().cancelAll();
    }

    /**
     * Returns exactly what getFeaturePointFromFile returns for the same record, under a second
     * public name.
     */
    public static VenusHelper.FaceData loadFeaturePoints(PhotoRecord photoRecord) { return getFeaturePointFromFile(photoRecord); }
}

package com.renvivel.ycf.utility.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.torletro.clgpuimage.AdvanceEffectChain;
import com.torletro.clgpuimage.CLBlendModesFilter;
import com.renvivel.ycf.Globals;
import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An advance effect preset: the effect and smoothing kind, a colour table, blend layers before,
 * between and after the effect, an optional blur outside the face and an optional frame mask.
 * A preset is a folder holding "setting.json" and the images it names, for example
 * {"effectType":1,"smoothType":0,"outOfFaceBlur":0.35,"colorTable":"table.png",
 * "preBlends":[{"image":"light.png","mode":"SCREEN","strength":0.5}],"blends":[],"postBlends":[],"frame":"mask.png"}.
 * Built-in presets are the asset folders "advance_effect/name", downloaded ones DOWNLOAD_DEST/name,
 * where name is the string resource that the preset id names.
 */
public class AdvanceEffectSetting {
    private static final String TAG = "AdvanceEffectSetting";
    private static final String SETTING_FILE = "setting.json";
    private static final String ASSET_FOLDER = "advance_effect";

    public static final String DOWNLOAD_DEST = Globals.getInstance().getFilesDir().getPath() + File.separator + ASSET_FOLDER;
    /** The string resources naming the presets shipped in the assets; none ship with this build. */
    public static final int[] EFFECTS_BUILT_IN = {};
    /** The string resources naming the presets that are downloaded in place; none are listed in this build. */
    public static final int[] EFFECTS_IN_PLACE_DOWNLOAD = {};

    /** Where the effect applies on the photo, as the editor's face panel sets it. */
    public static class FaceRectSetting {
        public List<RectF> regions = new ArrayList<>();
        public float rotation;
        public boolean enabled = true;
    }

    public int effectType;
    public int smoothType;
    /** The blur strength outside the face, 0 to 1; null for no blur. */
    public Float outOfFaceBlur;

    private final String folder;
    private final boolean fromAssets;
    private final JSONObject json;

    private AdvanceEffectSetting(String folder, boolean fromAssets, JSONObject json) {
        this.folder = folder;
        this.fromAssets = fromAssets;
        this.json = json;
        effectType = json.optInt("effectType");
        smoothType = json.optInt("smoothType");
        outOfFaceBlur = json.has("outOfFaceBlur") ? (float) json.optDouble("outOfFaceBlur") : null;
    }

    /** The downloaded preset in this folder, or null when it has no readable setting. */
    public static AdvanceEffectSetting loadFromDirectory(String path, int presetId) {
        try (InputStream in = new FileInputStream(new File(path, SETTING_FILE))) {
            return new AdvanceEffectSetting(path, false, new JSONObject(read(in)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "loadFromDirectory " + path, e);
            return null;
        }
    }

    /** The preset shipped in the assets, or null when there is none. */
    public static AdvanceEffectSetting loadBuiltIn(int presetId, Context context) {
        final String folder = ASSET_FOLDER + "/" + context.getString(presetId);
        try (InputStream in = context.getAssets().open(folder + "/" + SETTING_FILE)) {
            return new AdvanceEffectSetting(folder, true, new JSONObject(read(in)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "loadBuiltIn " + folder, e);
            return null;
        }
    }

    /** The colour table image as a file path; assets are named "assets://...". */
    public String getColorTablePath() {
        final String name = json.optString("colorTable", null);
        return name == null ? null : (fromAssets ? "assets://" : "") + folder + "/" + name;
    }

    public AdvanceEffectChain.BlendLayerInfo[] getPreBlends(int width, int height) {
        return blends("preBlends", width, height);
    }

    public AdvanceEffectChain.BlendLayerInfo[] getBlends(int width, int height) {
        return blends("blends", width, height);
    }

    public AdvanceEffectChain.BlendLayerInfo[] getPostBlends(int width, int height) {
        return blends("postBlends", width, height);
    }

    /** The frame mask, or null when the preset has none. */
    public AdvanceEffectChain.MaskInfo getFrameData() {
        final String name = json.optString("frame", null);
        if (name == null) {
            return null;
        }
        final AdvanceEffectChain.MaskInfo mask = new AdvanceEffectChain.MaskInfo();
        mask.bitmap = image(name, 0, 0);
        return mask;
    }

    /** The layers listed under key, their images scaled to width x height (0 keeps their size). */
    private AdvanceEffectChain.BlendLayerInfo[] blends(String key, int width, int height) {
        final JSONArray array = json.optJSONArray(key);
        final int count = array == null ? 0 : array.length();
        final AdvanceEffectChain.BlendLayerInfo[] layers = new AdvanceEffectChain.BlendLayerInfo[count];
        for (int i = 0; i < count; ++i) {
            final JSONObject layer = array.optJSONObject(i);
            layers[i] = new AdvanceEffectChain.BlendLayerInfo();
            layers[i].bitmap = image(layer.optString("image"), width, height);
            layers[i].mode = CLBlendModesFilter.BlendMode.valueOf(layer.optString("mode", "MULTIPLY"));
            layers[i].strength = (float) layer.optDouble("strength", 1.0);
        }
        return layers;
    }

    private Bitmap image(String name, int width, int height) {
        Bitmap bitmap = null;
        try (InputStream in = fromAssets
                ? Globals.getInstance().getAssets().open(folder + "/" + name)
                : new FileInputStream(new File(folder, name))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "image " + name, e);
        }
        if (bitmap != null && width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

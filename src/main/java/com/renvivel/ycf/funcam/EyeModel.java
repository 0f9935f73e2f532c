/*
 * Loads up to two eye mask images for an id and turns each into a tightly packed
 * one-byte-per-pixel alpha array. The constructor runs loadMasks, which asks UIDataType for the
 * id's masks and keeps one per position with selectMasks. It decodes and crops each mask to
 * 450x300 with loadMaskBitmap, extracts its alpha and packs it with toAlphaBytes. Upper or
 * position-less masks fill slot 0 and the lower mask fills slot 1. Empty slots get zero-filled
 * arrays, and a MalformedMaskException is passed to Log.report rather than thrown.
 */
package com.renvivel.ycf.funcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.utility.BitmapUtils;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class EyeModel {
    static final BitmapFactory.Options decodeOptions;
    public static final PointF[] defaultPoints;

    /**
     * Slot 0 holds the upper (or position-less) mask and slot 1 the lower one; the array has 0 to
     * 2 slots, sized in loadMasks.
     */
    byte[][] maskData;

    EyeModel(String id) {
        loadMasks(id);
    }

    private byte[][] getMaskData() {
        return maskData;
    }

    private void allocateMasks(int masks) {
        maskData = new byte[masks][];
    }

    /**
     * The EnumMap keeps only the last mask seen for each position. For example, [UPPER a, NONE b,
     * LOWER c, UPPER d] ends as {UPPER d, LOWER c}. The case labels fall through to the default
     * break after the put, and other positions are dropped.
     */
    private static Collection<UIDataType.Mask> selectMasks(List<UIDataType.Mask> masks) {
        final Map<UIDataType.Mask.Position, UIDataType.Mask> maskMap = new EnumMap<UIDataType.Mask.Position, UIDataType.Mask>(UIDataType.Mask.Position.class);
        for (UIDataType.Mask mask : masks) {
            switch (mask.getPosition()) {
                case UPPER:
                case LOWER:
                case NONE:
                    maskMap.put(mask.getPosition(), mask);
                default:
                    break;
            }
        }

        // UPPER and NONE would both land in slot 0, so UPPER wins and at most two masks survive.
        if (maskMap.containsKey(UIDataType.Mask.Position.UPPER) && maskMap.containsKey(UIDataType.Mask.Position.NONE)) {
            maskMap.remove(UIDataType.Mask.Position.NONE);
        }

        return maskMap.values();
    }

    private static boolean hasLowerMask(Collection<UIDataType.Mask> masks) {
        for (UIDataType.Mask mask : masks) {
            if (mask.getPosition() == UIDataType.Mask.Position.LOWER) {
                return true;
            }
        }
        return false;
    }

    private void loadMasks(String id) {
        final Collection<UIDataType.Mask> masks = selectMasks(UIDataType.getInstance().getMasks(id));
        // A lower mask always needs index 1, so two slots are made even if it is the only mask. In
        // that case slot 0 stays empty and ensureAllAssigned fills it. Without a lower mask at
        // most one survives, giving 1 slot, or 0 when none are found.
        allocateMasks(hasLowerMask(masks) ? 2 : Math.min(masks.size(), 2));

        for (UIDataType.Mask mask : masks) {
            int index;
            switch (mask.getPosition()) {
                case LOWER:
                    index = 1;
                    break;

                case NONE:
                case UPPER:
                    index = 0;
                    break;

                // selectMasks only returns UPPER, LOWER or NONE masks, so this branch only logs
                // and skips anything else.
                default:
                    Log.e("EyeModel", "Unexpected position: " + mask.getPosition());
                    continue;
            }

            Bitmap src = loadMaskBitmap(mask);
            if (src != null) {
                // The source is recycled once its alpha copy exists; only the packed bytes are
                // kept. A failed decode leaves the slot null.
                Bitmap alphaOnly = src.extractAlpha();
                BitmapUtils2.recycle(src);
                getMaskData()[index] = EyeModel.toAlphaBytes(alphaOnly);
            }
        }

        // On failure, each source path is logged with whether its file exists, to tell missing
        // files from undecodable ones.
        if (!ensureAllAssigned()) {
            for (UIDataType.Mask mask : masks) {
                Log.e("EyeModel", "mask src=" + mask.getSourcePath() + ", exist=" + new File(mask.getSourcePath()).exists());
            }

            Log.report("EyeModel", new MalformedMaskException(id, masks));
        }
    }

    /**
     * inSampleSize 2 halves each dimension of the decoded file, and ALPHA_8 asks for one byte per
     * pixel. A result that is not exactly 450x300 is cut to a 450x300 region. A 325-pixel-high
     * result starts at row 25, dropping its top 25 rows; any other size starts at the top-left
     * corner.
     */
    static Bitmap loadMaskBitmap(UIDataType.Mask mask) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;

        final Bitmap src = BitmapUtils.decodeBitmap(mask.getSourcePath(), options);

        final Bitmap bitmap;
        if (src != null) {
            if (src.getWidth() != 450 || src.getHeight() != 300) {
                if (src.getHeight() == 325) {
                    bitmap = Bitmaps.createBitmap(src, 0, 25, 450, 300, null, true);
                } else {
                    bitmap = Bitmaps.createBitmap(src, 0, 0, 450, 300, null, true);
                }
            } else {
                bitmap = src;
            }
        } else {
            // A decode failure is logged at debug level with a NullPointerException carrying the
            // mask for its stack trace, and null is returned.
            bitmap = null;
            Log.d("EyeModel", "bitmap == null", new NullPointerException("mask=" + mask));
        }
        return bitmap;
    }

    private boolean ensureAllAssigned() {
        boolean allAssigned = true;

        for (int i = 0; i < getMaskData().length; ++i) {
            if (getMaskData()[i] == null) {
                Log.d("EyeModel", "Unassigned images[" + i + ']');
                // 120*75*15 = 135000 = 450*300, the byte count of one packed 450x300 mask. A zero
                // alpha value makes the placeholder fully transparent.
                getMaskData()[i] = new byte[120 * 75 * 15];
                allAssigned = false;
            }
        }

        return allAssigned;
    }

    static byte[] toAlphaBytes(Bitmap bitmap) {
        // Throws with the given message when the bitmap is null.
        bitmap = ObjectUtils.requireNonNullWithMessage(bitmap, "bitmap is null!!!");

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int stride = bitmap.getRowBytes();

        // A bitmap is rejected only if it is not ALPHA_8 and its row size is not one byte per
        // pixel (stride / width != 1).
        if (bitmap.getConfig() != Bitmap.Config.ALPHA_8 && stride / width != 1) {
            throw new IllegalArgumentException("Unsupported bitmap!!! config=" + bitmap.getConfig() + ", stride=" + stride + ", width=" + width);
        }

        // The buffer takes whole rows, including any padding at the end of each row.
        ByteBuffer buf = ByteBuffer.allocate(stride * height);
        bitmap.copyPixelsToBuffer(buf);
        byte[] data = buf.array();

        // Row padding is stripped. For example, with width 450, stride 452 and height 300, the
        // 135600-byte buffer becomes 135000 bytes, and row i is copied from offset i*452 to offset
        // i*450.
        if (width != stride) {
            byte[] result = new byte[width * height];

            for (int i = 0; i < height; ++i) {
                System.arraycopy(data, i * stride, result, i * width, width);
            }

            data = result;
        }

        return data;
    }

    static {
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;

        // The four points are the left, top, right and bottom corners of a diamond centred near
        // (229, 143.5), inside the 450x300 mask frame.
        defaultPoints = new PointF[4];
        defaultPoints[0] = new PointF(142, 143.5f);
        defaultPoints[1] = new PointF(229, 106.5f);
        defaultPoints[2] = new PointF(316.5f, 143.5f);
        defaultPoints[3] = new PointF(229, 181);
    }

    /**
     * Its message carries the id and the collection's string form. In the shown code it is only
     * built for Log.report and never thrown.
     */
    private static class MalformedMaskException extends RuntimeException {

        MalformedMaskException(String id, Collection<UIDataType.Mask> masks) {
            super(buildMessage(id, masks));
        }

        private static String buildMessage(String id, Collection<UIDataType.Mask> masks) {
            return "Possible corrupt masks: id:" + id + " masks:" + masks;
        }
    }
}

// Small working replacement for the outside "simple crop" screen (no registry serves it).
package com.imagechef.simplecrop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small working replacement for the outside "simple crop" screen (no registry serves it). It crops
 * the image at "image-path" to the centred aspectX:aspectY area, scales it to outputX x outputY
 * when "scale" is set, writes it back to the same path and finishes with RESULT_OK; without a
 * readable image it finishes with RESULT_CANCELED. It shows no crop frame.
 */
public class CropImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        final String path = extras != null ? extras.getString("image-path") : null;
        final Bitmap source = path != null ? BitmapFactory.decodeFile(path) : null;
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final int aspectX = extras.getInt("aspectX", 0);
        final int aspectY = extras.getInt("aspectY", 0);
        int w = source.getWidth();
        int h = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = h * aspectX / aspectY;
            } else {
                h = w * aspectY / aspectX;
            }
        }
        Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        final int outputX = extras.getInt("outputX", 0);
        final int outputY = extras.getInt("outputY", 0);
        if (extras.getBoolean("scale", false) && outputX > 0 && outputY > 0) {
            result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            result.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import android.graphics.PointF;

import com.renvivel.ycf.Globals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a cutout template's config, an INI-style text file. Each "[layer]" section is one layer,
 * drawn in file order, with these keys:
 * <pre>
 * image=@cutout_background | @cutout_foreground | a picture file of the template
 * effect=preset XML applied to the layer
 * image2=overlay picture blended over the layer
 * position=x,y   (the foreground's centre, 0..1 of the photo)
 * size=s         (the foreground's size, 0..1 of the photo)
 * </pre>
 */
public final class CutoutTemplateParser {

    public static final String CONFIG_FILE = "template.ini";
    private static final String ASSET_PREFIX = "assets://";

    public static class Layer {
        public enum ImageType {
            Cutout_background, Cutout_foreground, Static_Resource
        }

        public ImageType imageType = ImageType.Static_Resource;
        public String imagePath;
        public String effectPath;
        public String overlayImagePath;
        public PointF position = new PointF(0.5f, 0.5f);
        public float size = 1f;

        @Override
        public String toString() {
            return "Layer{" + imageType + ", image=" + imagePath + ", effect=" + effectPath + ", image2=" + overlayImagePath + "}";
        }
    }

    public static class TemplateConfig {
        /** The template's folder, ending with a slash; layer paths are relative to it. */
        public String folderPath;
        public final List<Layer> layers = new ArrayList<>();
    }

    private CutoutTemplateParser() {
    }

    /** Reads folderPath + template.ini; null when it is missing or unreadable. */
    public static TemplateConfig parse(String folderPath) {
        String path = folderPath + CONFIG_FILE;
        try (InputStream in = path.startsWith(ASSET_PREFIX)
                ? Globals.getInstance().getAssets().open(path.substring(ASSET_PREFIX.length()))
                : new FileInputStream(path)) {
            TemplateConfig config = new TemplateConfig();
            config.folderPath = folderPath;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            Layer layer = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.equalsIgnoreCase("[layer]")) {
                    layer = new Layer();
                    config.layers.add(layer);
                    continue;
                }
                int eq = line.indexOf('=');
                if (layer == null || eq < 0) {
                    continue;
                }
                setValue(layer, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            return config;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void setValue(Layer layer, String key, String value) {
        switch (key) {
            case "image":
                if ("@cutout_background".equals(value)) {
                    layer.imageType = Layer.ImageType.Cutout_background;
                } else if ("@cutout_foreground".equals(value)) {
                    layer.imageType = Layer.ImageType.Cutout_foreground;
                } else {
                    layer.imageType = Layer.ImageType.Static_Resource;
                    layer.imagePath = value;
                }
                break;
            case "effect":
                layer.effectPath = value;
                break;
            case "image2":
                layer.overlayImagePath = value;
                break;
            case "position":
                String[] xy = value.split(",");
                layer.position = new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
                break;
            case "size":
                layer.size = Float.parseFloat(value);
                break;
            default:
                break;
        }
    }
}

/*
 * Answers questions about the running device by building a DeviceKey from Build.MANUFACTURER and
 * Build.MODEL and looking it up in fixed tables of known devices. The static block fills the sets
 * and maps once, at class load; they are private and only the static block adds to them, so they
 * do not change afterwards. DeviceKey matches manufacturer and model without regard to letter
 * case, so an entry written as "htc" matches a device reporting "HTC". A lookup that finds no
 * entry yields false, or -1 for the texture size.
 */
package com.renvivel.ycf.utility;

import android.os.Build;
import android.util.Pair;

import com.pf.common.android.DeviceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DeviceQuirks
{
    private static final Set<DeviceKey> xt1058Devices;
    private static final Set<DeviceKey> htcDevices;
    private static final Set<DeviceKey> legacyDevices;
    private static final Set<DeviceKey> nexus6Devices;
    private static final Set<DeviceKey> mediaPadDevices;
    /**
     * Initialized here rather than in the static block; field initializers and static blocks run
     * in source order, so this set already exists when the block adds to it.
     */
    private static final Set<DeviceKey> nexus7Devices = new HashSet<DeviceKey>();
    private static final Set<DeviceKey> reservedDevices;
    private static final Set<DeviceKey> pendingDevices;
    private static final Set<DeviceKey> lgFlagshipDevices;
    private static final Set<DeviceKey> lgH815Devices;
    private static final Set<DeviceKey> mixedBrandDevices;
    private static final Set<DeviceKey> amazonMixedDevices;
    private static final Map<DeviceKey, Integer> maxTextureSizeByDevice;
    private static final Map<DeviceKey, Resolution> squareSizes;
    private static final Map<DeviceKey, Resolution> fullHdSizes;
    private static final Map<DeviceKey, Resolution> pendingSizes;
    private static final Map<DeviceKey, Resolution> fallbackSizes;
    private static final Map<DeviceKey, Resolution> asusSizes;
    private static final Map<DeviceKey, Pair<Resolution, Resolution>> pairSizes;
    private static final Map<DeviceKey, Pair<Resolution, Resolution>> emptyPairSizes;

    /**
     * Some devices appear in several tables, such as LG-H815 and XT1058, and each check consults
     * only its own table, so one device can satisfy more than one check.
     */
    static
    {
        nexus7Devices.add(new DeviceKey("asus", "Nexus 7"));

        lgH815Devices = new HashSet<DeviceKey>();
        lgH815Devices.add(new DeviceKey("LGE", "LG-H815"));

        htcDevices = new HashSet<DeviceKey>();
        htcDevices.add(new DeviceKey("HTC", "HTC_M8x"));
        htcDevices.add(new DeviceKey("htc", "HTC One 801e"));
        htcDevices.add(new DeviceKey("htc", "HTC One 801s"));
        htcDevices.add(new DeviceKey("htc", "HTC One 801n"));

        legacyDevices = new HashSet<DeviceKey>();
        legacyDevices.add(new DeviceKey("Sony Ericsson", "MT15i"));
        legacyDevices.add(new DeviceKey("samsung", "SCH-I699I"));
        legacyDevices.add(new DeviceKey("HUAWEI", "HUAWEI G520-0000"));
        legacyDevices.add(new DeviceKey("FIH", "SH530U"));
        legacyDevices.add(new DeviceKey("samsung", "GT-I9500"));

        nexus6Devices = new HashSet<DeviceKey>();
        nexus6Devices.add(new DeviceKey("motorola", "Nexus 6"));

        mediaPadDevices = new HashSet<DeviceKey>();
        mediaPadDevices.add(new DeviceKey("HUAWEI", "MediaPad 7 Lite"));

        xt1058Devices = new HashSet<DeviceKey>();
        xt1058Devices.add(new DeviceKey("motorola", "XT1058"));
        xt1058Devices.add(new DeviceKey("Meizu", "M571C"));

        reservedDevices = new HashSet<DeviceKey>();

        pendingDevices = new HashSet<DeviceKey>();

        lgFlagshipDevices = new HashSet<DeviceKey>();
        lgFlagshipDevices.add(new DeviceKey("LGE", "LG-H815"));
        lgFlagshipDevices.add(new DeviceKey("LGE", "LG-F500K"));

        mixedBrandDevices = new HashSet<DeviceKey>();
        mixedBrandDevices.add(new DeviceKey("htc", "HTC Desire HD"));
        mixedBrandDevices.add(new DeviceKey("Xiaomi", "HM NOTE 1W"));
        mixedBrandDevices.add(new DeviceKey("Xiaomi", "MI 2S"));
        mixedBrandDevices.add(new DeviceKey("samsung", "SCH-I699I"));
        mixedBrandDevices.add(new DeviceKey("Lenovo", "Lenovo A880"));
        mixedBrandDevices.add(new DeviceKey("LGE", "LG-P880"));
        mixedBrandDevices.add(new DeviceKey("FIH", "SH530U"));
        mixedBrandDevices.add(new DeviceKey("asus", "ME173X"));
        mixedBrandDevices.add(new DeviceKey("LGE", "Nexus 5"));
        mixedBrandDevices.add(new DeviceKey("LGE", "LG-H815"));
        mixedBrandDevices.add(new DeviceKey("vivo", "vivo X5S L"));
        mixedBrandDevices.add(new DeviceKey("motorola", "XT1058"));
        mixedBrandDevices.add(new DeviceKey("InFocus", "InFocus M330"));
        mixedBrandDevices.add(new DeviceKey("Coolpad", "Coolpad 8297"));

        amazonMixedDevices = new HashSet<DeviceKey>();
        amazonMixedDevices.add(new DeviceKey("Xiaomi", "HM NOTE 1W"));
        amazonMixedDevices.add(new DeviceKey("Xiaomi", "MI 2S"));
        amazonMixedDevices.add(new DeviceKey("Lenovo", "Lenovo A880"));
        amazonMixedDevices.add(new DeviceKey("LGE", "LG-P880"));
        amazonMixedDevices.add(new DeviceKey("Amazon", "KFJWI"));
        amazonMixedDevices.add(new DeviceKey("LGE", "Nexus 5"));
        amazonMixedDevices.add(new DeviceKey("LGE", "LG-H815"));
        amazonMixedDevices.add(new DeviceKey("vivo", "vivo X5S L"));
        amazonMixedDevices.add(new DeviceKey("motorola", "XT1058"));
        amazonMixedDevices.add(new DeviceKey("InFocus", "InFocus M330"));
        amazonMixedDevices.add(new DeviceKey("Coolpad", "Coolpad 8297"));


        // Per-device texture sizes read by getMaxTextureSize; a device not listed here gets -1.
        maxTextureSizeByDevice = new HashMap<DeviceKey, Integer>();
        maxTextureSizeByDevice.put(new DeviceKey("samsung", "SM-N9108V"), 4096);
        maxTextureSizeByDevice.put(new DeviceKey("HTC", "HTC_D820u"), 4096);

        squareSizes = new HashMap<DeviceKey, Resolution>();
        squareSizes.put(new DeviceKey("LGE", "Nexus 4"), new Resolution(640, 640));
        squareSizes.put(new DeviceKey("asus", "Nexus 7"), new Resolution(640, 640));

        fullHdSizes = new HashMap<DeviceKey, Resolution>();
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9200"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9190"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9192"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9195"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9195H"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9195L"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9195T"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9197"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9205"), new Resolution(1920, 1080));
        fullHdSizes.put(new DeviceKey("samsung", "GT-I9208"), new Resolution(1920, 1080));

        pendingSizes = new HashMap<DeviceKey, Resolution>();

        fallbackSizes = new HashMap<DeviceKey, Resolution>();

        asusSizes = new HashMap<DeviceKey, Resolution>();
        asusSizes.put(new DeviceKey("asus", "ASUS_T00G"), new Resolution(1920, 1080));

        pairSizes = new HashMap<DeviceKey, Pair<Resolution, Resolution>>();

        pairSizes.put(new DeviceKey("HTC", "HTC_X9u"),
                Pair.create(new Resolution(2560, 1440), new Resolution(1920, 1088)));
        pairSizes.put(new DeviceKey("vivo", "vivo X5S L"),
                Pair.create(new Resolution(1920, 1088), new Resolution(1920, 1088)));

        emptyPairSizes = new HashMap<DeviceKey, Pair<Resolution, Resolution>>();
    }

    /**
     * Each is* check builds a fresh key from the current Build values and tests membership in one
     * set; case differences in the reported strings do not matter.
     */
    public static boolean isHtcDevice()
    {
        return htcDevices.contains(new DeviceKey(Build.MANUFACTURER, Build.MODEL));
    }

    public static boolean isLegacyDevice()
    {
        return legacyDevices.contains(new DeviceKey(Build.MANUFACTURER, Build.MODEL));
    }

    public static boolean isNexus6Device()
    {
        return nexus6Devices.contains(new DeviceKey(Build.MANUFACTURER, Build.MODEL));
    }

    /**
     * True for either listed device, the motorola XT1058 or the Meizu M571C, since both are in
     * xt1058Devices.
     */
    public static boolean isXt1058OrMeizuDevice()
    {
        return xt1058Devices.contains(new DeviceKey(Build.MANUFACTURER, Build.MODEL));
    }

    /**
     * The threshold is 256 * 1024 = 262144 in the units DeviceUtils.getTotalMemoryKb returns; a
     * total exactly at the threshold counts as high.
     */
    public static boolean hasHighMemory()
    {
        return DeviceUtils.getTotalMemoryKb() >= (256 * 1024);
    }

    /**
     * Returns the listed size for the current device, such as 4096 for samsung SM-N9108V, or -1
     * when the device has no entry, so callers need to check for -1 before using the value.
     */
    public static int getMaxTextureSize()
    {
        Integer size = maxTextureSizeByDevice.get(new DeviceKey(Build.MANUFACTURER, Build.MODEL));
        return size == null ? -1 : size;
    }

    /**
     * Immutable width and height pair used as table values; toString gives, for example, "1920,
     * 1080", formatted with Locale.ENGLISH so the digits are not localized.
     */
    public static class Resolution
    {
        public final int width;
        public final int height;

        public Resolution( int width,  int height)
        {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.ENGLISH, "%d, %d", width, height);
        }
    }

    /**
     * Lookup key for the tables; equals and hashCode both ignore letter case, so HashSet and
     * HashMap lookups match however a vendor capitalizes its strings.
     */
    private static class DeviceKey
    {
        public final String manufacturer;
        public final String model;

        public DeviceKey( String manufacturer,  String model)
        {
            this.manufacturer = manufacturer;
            this.model = model;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.ENGLISH, "MANUFACTURER: %s, MODEL: %s", manufacturer, model);
        }

        @Override
        public boolean equals( Object o)
        {
            // Anything that is not a DeviceKey, including null, is unequal.
            if (!(o instanceof DeviceKey))
            {
                return false;
            }

            DeviceKey compared = (DeviceKey) o;
            // A field that is null on exactly one side makes the keys unequal; two nulls for the
            // same field count as equal.
            if ((manufacturer == null && compared.manufacturer != null) ||
                    (manufacturer != null && compared.manufacturer == null) ||
                    (model == null && compared.model != null) ||
                    (model != null && compared.model == null))
            {
                return false;
            }

            // Past the check above, a null here means both sides are null, which counts as a
            // match; otherwise the strings are compared ignoring case, so ("HTC", "HTC_M8x")
            // equals ("htc", "htc_m8x").
            boolean manufacturerEqual = manufacturer == null || compared.manufacturer == null ||
                    (manufacturer.equalsIgnoreCase(compared.manufacturer));

            boolean modelEqual = model == null || compared.model == null ||
                    (model.equalsIgnoreCase(compared.model));

            return manufacturerEqual && modelEqual;
        }

        @Override
        public int hashCode()
        {
            // Lowercases with Locale.ENGLISH so the hash does not depend on the device's locale,
            // where a Turkish locale would lowercase "I" differently; keys that differ only in
            // ASCII letter case therefore hash alike. Null fields contribute 0, consistent with
            // equals treating two nulls as equal.
            int result = manufacturer != null ? manufacturer.toLowerCase(Locale.ENGLISH).hashCode() : 0;
            return 31 * result + (model != null ? model.toLowerCase(Locale.ENGLISH).hashCode() : 0);
        }
    }
}

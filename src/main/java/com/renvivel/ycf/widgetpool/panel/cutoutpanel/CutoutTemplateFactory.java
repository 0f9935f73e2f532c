package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import java.io.File;
import java.net.URI;
import java.util.Comparator;

/**
 * The cutout templates. A template is a folder holding template.ini (see CutoutTemplateParser)
 * and the pictures it names; bundled ones are in the assets under cutout/, the others are
 * downloaded as a zip of that folder and unpacked into the download folder.
 */
public final class CutoutTemplateFactory {

    /** Where a template comes from. */
    public enum Source {
        /** Bundled in the assets. */
        ASSET,
        /** Known by name; its download address is asked for when it is first used. */
        INPLACE_DOWNLOAD,
        /** Listed by the template server with its own download address. */
        SERVER
    }

    public static class TemplateInfo {
        public final String name;
        public final long tid;
        public final CategoryType category;
        public final Source source;

        public TemplateInfo(String name, long tid, CategoryType category, Source source) {
            this.name = name;
            this.tid = tid;
            this.category = category;
            this.source = source;
        }
    }

    /** What the cutout page needs of a template. */
    public abstract static class Template {
        protected final TemplateInfo info;
        private CutoutTemplateParser.TemplateConfig config;

        Template(TemplateInfo info) {
            this.info = info;
        }

        public long getId() {
            return info.tid;
        }

        public CategoryType getCategory() {
            return info.category;
        }

        public abstract String getFolderPath();

        /** True once the template's config can be read. */
        public boolean isDownloaded() {
            return getConfig() != null;
        }

        /** The parsed config, read once; null while the template is not on the device. */
        public synchronized CutoutTemplateParser.TemplateConfig getConfig() {
            if (config == null) {
                config = CutoutTemplateParser.parse(getFolderPath());
            }
            return config;
        }
    }

    /** A template with what its download needs. */
    public static class CutoutTemplate extends Template implements NetworkManager.CacheableRequest {
        private static final String ASSET_ROOT = "assets://cutout/";

        private String downloadUrl;
        private String description;
        private long timestamp;

        CutoutTemplate(TemplateInfo info) {
            super(info);
        }

        /** Where downloaded templates are unpacked, one folder each. */
        public static String getDownloadFolder() {
            File folder = new File(Globals.getInstance().getFilesDir(), "cutout");
            folder.mkdirs();
            return folder.getAbsolutePath() + File.separator;
        }

        @Override
        public String getFolderPath() {
            return info.source == Source.ASSET ? ASSET_ROOT + info.name + "/" : getDownloadFolder() + info.name + "/";
        }

        public void setDownloadUrl(String url) {
            downloadUrl = url;
        }

        public boolean hasDownloadUrl() {
            return downloadUrl != null && !downloadUrl.isEmpty();
        }

        @Override
        public URI getUri() {
            return hasDownloadUrl() ? URI.create(downloadUrl) : null;
        }

        /** The folder the downloaded zip is unpacked into. */
        @Override
        public String getCachePath() {
            return getDownloadFolder();
        }

        @Override
        public boolean isForceDownload() {
            return false;
        }

        /** The downloaded zip. */
        public File getCacheFile() {
            return new File(getDownloadFolder(), info.name + ".zip");
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean hasDescription() {
            return description != null;
        }

        public String getDescription() {
            return description;
        }
    }

    /** One entry of the template lists. */
    public static class CutoutItem extends CutoutTemplate {
        /** Lower template ids first. */
        public static final Comparator<CutoutItem> ORDER_COMPARATOR = new Comparator<CutoutItem>() {
            @Override
            public int compare(CutoutItem a, CutoutItem b) {
                return Long.compare(a.getTid(), b.getTid());
            }
        };

        CutoutItem(TemplateInfo info) {
            super(info);
        }

        public CutoutTemplate getTemplate() {
            return this;
        }

        public long getTid() {
            return info.tid;
        }

        public String getName() {
            return info.name;
        }

        /** A usable template has a background and a cutout foreground layer. */
        public boolean isValid() {
            CutoutTemplateParser.TemplateConfig config = getConfig();
            return config != null && config.layers.size() >= 2;
        }

        public String getThumbnailPath() {
            return info.source == Source.ASSET ? getFolderPath() + "thumbnail.png"
                    : new File(getDownloadFolder(), info.name + "_thumbnail.png").getAbsolutePath();
        }
    }

    private CutoutTemplateFactory() {
    }

    public static CutoutItem createItem(TemplateInfo info) {
        return new CutoutItem(info);
    }

    /** An item for a template listed by the server. */
    public static CutoutItem createItem(StickerRecord sticker) {
        CutoutItem item = new CutoutItem(new TemplateInfo(sticker.getGuid(), sticker.getTid(), sticker.getCategory(), Source.SERVER));
        URI uri = sticker.getDownloadUri();
        item.setDownloadUrl(uri == null ? null : uri.toString());
        ((CutoutTemplate) item).timestamp = sticker.getStamp();
        ((CutoutTemplate) item).description = sticker.getName();
        return item;
    }
}

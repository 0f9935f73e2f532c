/*
 * Builds, once per process, the fixed list of fonts a text bubble editor can offer, each entry
 * pairing a display name and a font name with an asset path to its thumbnail image. FontItem is a
 * plain holder, and its two constructors differ only in whether the size label and free flag are
 * given or defaulted. The static list is created when the class is first initialized, which reads
 * localized size units from the application context held by Globals and reads the default locale,
 * so both must be available by then. Entries are added in a fixed order, and the block of Chinese
 * fonts goes either right after the default entry or at the end.
 */
package com.renvivel.ycf.textbubble.utility;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FontCatalog {
    public static final String assetsPrefix = "assets:" + File.separator + File.separator;
    /**
     * Root of all thumbnail images: each thumbnail path below is fontDirs[0] for built-in fonts,
     * [1] for sized downloadable fonts or [2] for the Chinese block, plus a literal file name that
     * must match the asset exactly, including case.
     */
    public static final String thumbnailDir = FontCatalog.assetsPrefix + "textbubble" + File.separator + "font"
            + File.separator + "thumbnail" + File.separator;

    // Thumbnail folders: embedded, downloaded and Chinese fonts.
    private static final String[] fontDirs = {
            thumbnailDir + "Embedded" + File.separator,
            thumbnailDir + "Downloaded" + File.separator,
            thumbnailDir + "ChineseFonts" + File.separator
    };

    /**
     * Describes one selectable font. The preview path starts equal to the thumbnail, and the font
     * file path and download URL start null in both constructors until a setter replaces them.
     */
    public static class FontItem {
        /**
         * Short form for fonts that carry no size label: the file size is the empty string and the
         * item counts as free.
         */
        public FontItem(final String aDisplayName, final String aFontName, final String aThumbnail) {
            setDisplayName(aDisplayName);
            setFontName(aFontName);
            setThumbnailPath(aThumbnail);
            setPreviewPath(aThumbnail);
            setFileSize("");
            setFree(true);
            setFontFilePath(null);
            setDownloadUrl(null);
        }

        /**
         * Full form for fonts listed with a size label: the label is stored as given, already
         * formatted, and free is whatever the caller passes.
         */
        public FontItem(final String aDisplayName, final String aFontName, final String aThumbnail, String aFileSize,
                boolean aFree) {
            setDisplayName(aDisplayName);
            setFontName(aFontName);
            setThumbnailPath(aThumbnail);
            setPreviewPath(aThumbnail);
            setFileSize(aFileSize);
            setFree(aFree);
            setFontFilePath(null);
            setDownloadUrl(null);
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getFontName() {
            return fontName;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }

        public String getPreviewPath() {
            return previewPath;
        }

        public void setPreviewPath(String previewPath) {
            this.previewPath = previewPath;
        }

        public String getFileSize() {
            return fileSize;
        }

        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }

        public boolean isFree() {
            return free;
        }

        public void setFree(boolean free) {
            this.free = free;
        }

        public String getFontFilePath() {
            return fontFilePath;
        }

        public void setFontFilePath(String fontFilePath) {
            this.fontFilePath = fontFilePath;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        private String displayName;
        private String fontName;
        private String thumbnailPath;
        private String previewPath;

        private String fontFilePath;
        private String fileSize;
        /**
         * This false default never survives construction, because both constructors call setFree.
         */
        private boolean free = false;
        private String downloadUrl;
    }

    /**
     * Built in the class initializer, so the order and the locale choice are fixed at first use,
     * and a later change of the default locale does not reorder the list. Every caller shares this
     * one mutable list.
     */
    public static ArrayList<FontItem> fontItems = buildFontList();

    private static ArrayList<FontItem> buildFontList() {
        ArrayList<FontItem> fontList = new ArrayList<FontItem>();

        // Localized unit suffixes: each size label below is a number string with one of these
        // appended, for example "104" followed by the KB suffix. The String.format("%s", ...)
        // wrappers return their argument unchanged.
        String strFormat_MB = Globals.getInstance().getApplicationContext().getString(R.string.common_file_size_MB);
        String strFormat_KB = Globals.getInstance().getApplicationContext().getString(R.string.common_file_size_KB);
        // Only the language is compared, so any Chinese region or script variant counts as
        // Chinese.
        boolean isChineseLocale = Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
        String formatStr;

        // Always index 0, with an empty thumbnail path and no size.
        fontList.add(new FontItem("Android Default", "Android Default", ""));

        // Chinese fonts come first in a Chinese locale, last otherwise.
        if (isChineseLocale) {
            // These ten entries must stay identical to the block in the other branch. Exactly one
            // of the two blocks runs, so each Chinese font appears once: at indices 1 to 10 in a
            // Chinese locale, otherwise at 16 to 25 of the 26 entries.
            formatStr = String.format("%s", "6.29" + strFormat_MB);
            fontList.add(new FontItem("行書體", "datc5", fontDirs[2] + "text_thumbnail_datc5.png", formatStr, false));

            formatStr = String.format("%s", "12.99" + strFormat_MB);
            fontList.add(new FontItem("淡古印體", "datx2", fontDirs[2] + "text_thumbnail_datx2.png", formatStr, false));

            formatStr = String.format("%s", "6.51" + strFormat_MB);
            fontList.add(new FontItem("粗圓體", "daty7", fontDirs[2] + "text_thumbnail_daty7.png", formatStr, false));

            formatStr = String.format("%s", "4.44" + strFormat_MB);
            fontList.add(new FontItem("綜藝體", "datz5", fontDirs[2] + "text_thumbnail_datz5.png", formatStr, false));

            formatStr = String.format("%s", "3.71" + strFormat_MB);
            fontList.add(new FontItem("美工體", "pop08", fontDirs[2] + "text_thumbnail_pop08.png", formatStr, false));

            formatStr = String.format("%s", "6.4" + strFormat_MB);
            fontList.add(new FontItem("粗黑体", "dash7", fontDirs[2] + "text_thumbnail_dash7.png", formatStr, false));

            formatStr = String.format("%s", "7.2" + strFormat_MB);
            fontList.add(new FontItem("中楷体", "dask5", fontDirs[2] + "text_thumbnail_dask5.png", formatStr, false));

            formatStr = String.format("%s", "7.24" + strFormat_MB);
            fontList.add(new FontItem("草楷体", "dast5", fontDirs[2] + "text_thumbnail_dast5.png", formatStr, false));

            formatStr = String.format("%s", "5.43" + strFormat_MB);
            fontList.add(new FontItem("魏碑体", "dasw5", fontDirs[2] + "text_thumbnail_dasw5.png", formatStr, false));

            formatStr = String.format("%s", "6.79" + strFormat_MB);
            fontList.add(new FontItem("中圆体", "dasy5", fontDirs[2] + "text_thumbnail_dasy5.png", formatStr, false));
        }

        // The two built-in entries use fontDirs[0] and the short constructor, so they have no size
        // and count as free.
        fontList.add(new FontItem("3Dumb", "3Dumb", fontDirs[0] + "text_thumbnail_3Dumb.png"));
        fontList.add(new FontItem("ArchitectsDaughter", "ArchitectsDaughter", fontDirs[0]
                + "text_thumbnail_ArchitectsDaughter.png"));

        // From here each downloadable entry uses fontDirs[1], a KB size label and free set to
        // false. Thumbnail file names are not always derived from the font name (this one drops
        // the suffix and uses a hyphen), so each is written out literally.
        formatStr = String.format("%s", "104" + strFormat_KB);
        fontList.add(new FontItem("AlphaMacAOE", "AlphaMacAOE", fontDirs[1] + "text_thumbnail-AlphaMac.png", formatStr,
                false));

        formatStr = String.format("%s", "223" + strFormat_KB);
        fontList.add(new FontItem("Frijole-Regular", "Frijole-Regular", fontDirs[1]
                + "text_thumbnail_Frijole-Regular.png", formatStr, false));

        formatStr = String.format("%s", "152" + strFormat_KB);
        fontList.add(new FontItem("georgia", "georgia", fontDirs[1] + "text_thumbnail_georgia.png", formatStr, false));

        formatStr = String.format("%s", "133" + strFormat_KB);
        fontList.add(new FontItem("impact", "impact", fontDirs[1] + "text_thumbnail_impact.png", formatStr, false));

        formatStr = String.format("%s", "266" + strFormat_KB);
        fontList.add(new FontItem("LoveYaLikeASister", "LoveYaLikeASister", fontDirs[1]
                + "text_thumbnail_LoveYaLikeASister.png", formatStr, false));

        formatStr = String.format("%s", "82" + strFormat_KB);
        fontList.add(new FontItem("MarckScript-Regular", "MarckScript-Regular", fontDirs[1]
                + "text_thumbnail_MarckScript-Regular.png", formatStr, false));

        formatStr = String.format("%s", "70" + strFormat_KB);
        fontList.add(new FontItem("Montmartre", "Montmartre", fontDirs[1] + "text_thumbnail_montmartre.png", formatStr,
                false));

        formatStr = String.format("%s", "38" + strFormat_KB);
        fontList.add(new FontItem("papercute", "papercute", fontDirs[1] + "text_thumbnail_PaperCute.png", formatStr,
                false));

        formatStr = String.format("%s", "125" + strFormat_KB);
        fontList.add(new FontItem("ParisBlack", "ParisBlack", fontDirs[1] + "text_thumbnail_ParisBlack.png", formatStr,
                false));

        formatStr = String.format("%s", "78" + strFormat_KB);
        fontList.add(new FontItem("Sacramento-Regular", "Sacramento-Regular", fontDirs[1]
                + "text_thumbnail_Sacramento-Regular.png", formatStr, false));

        formatStr = String.format("%s", "38" + strFormat_KB);
        fontList.add(new FontItem("Slackey", "Slackey", fontDirs[1] + "text_thumbnail_Slackey.png", formatStr, false));

        formatStr = String.format("%s", "163" + strFormat_KB);
        fontList.add(new FontItem("SpecialElite", "SpecialElite", fontDirs[1] + "text_thumbnail_Special_Elite.png",
                formatStr, false));

        formatStr = String.format("%s", "151" + strFormat_KB);
        fontList.add(new FontItem("WalterTurncoat", "WalterTurncoat", fontDirs[1]
                + "text_thumbnail_WalterTurncoat.png", formatStr, false));

        // The same ten entries as the first Chinese block, in the same order, appended after the
        // Latin-named fonts when the language is not Chinese.
        if (!isChineseLocale) {
            formatStr = String.format("%s", "6.29" + strFormat_MB);
            fontList.add(new FontItem("行書體", "datc5", fontDirs[2] + "text_thumbnail_datc5.png", formatStr, false));

            formatStr = String.format("%s", "12.99" + strFormat_MB);
            fontList.add(new FontItem("淡古印體", "datx2", fontDirs[2] + "text_thumbnail_datx2.png", formatStr, false));

            formatStr = String.format("%s", "6.51" + strFormat_MB);
            fontList.add(new FontItem("粗圓體", "daty7", fontDirs[2] + "text_thumbnail_daty7.png", formatStr, false));

            formatStr = String.format("%s", "4.44" + strFormat_MB);
            fontList.add(new FontItem("綜藝體", "datz5", fontDirs[2] + "text_thumbnail_datz5.png", formatStr, false));

            formatStr = String.format("%s", "3.71" + strFormat_MB);
            fontList.add(new FontItem("美工體", "pop08", fontDirs[2] + "text_thumbnail_pop08.png", formatStr, false));

            formatStr = String.format("%s", "6.4" + strFormat_MB);
            fontList.add(new FontItem("粗黑体", "dash7", fontDirs[2] + "text_thumbnail_dash7.png", formatStr, false));

            formatStr = String.format("%s", "7.2" + strFormat_MB);
            fontList.add(new FontItem("中楷体", "dask5", fontDirs[2] + "text_thumbnail_dask5.png", formatStr, false));

            formatStr = String.format("%s", "7.24" + strFormat_MB);
            fontList.add(new FontItem("草楷体", "dast5", fontDirs[2] + "text_thumbnail_dast5.png", formatStr, false));

            formatStr = String.format("%s", "5.43" + strFormat_MB);
            fontList.add(new FontItem("魏碑体", "dasw5", fontDirs[2] + "text_thumbnail_dasw5.png", formatStr, false));

            formatStr = String.format("%s", "6.79" + strFormat_MB);
            fontList.add(new FontItem("中圆体", "dasy5", fontDirs[2] + "text_thumbnail_dasy5.png", formatStr, false));
        }

        // In either locale the list holds 1 default, 2 built-in, 13 downloadable and 10 Chinese
        // entries, 26 in all; only the position of the Chinese block differs.
        return fontList;
    }

}

package com.renvivel.ycf.pages.moreview;

/**
 * The tag of a DownloadGridItem: which template the cell shows now, and how far its download is.
 */
public class DownloadItemTag {
    private Long templateId;
    private DownloadGridItem.DownloadState state = DownloadGridItem.DownloadState.Init;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public DownloadGridItem.DownloadState getState() {
        return state;
    }

    public void setState(DownloadGridItem.DownloadState state) {
        this.state = state;
    }
}

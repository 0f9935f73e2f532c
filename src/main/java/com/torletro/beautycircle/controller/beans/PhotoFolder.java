/*
 * Groups gallery items under one album directory: a display name, the directory path, a selection
 * flag and the list of Photo entries, all serializable and filled in through setters after
 * construction.
 */
package com.torletro.beautycircle.controller.beans;

import java.io.Serializable;
import java.util.List;

public class PhotoFolder implements Serializable {
    private String name;
    //相册目录路径
    private String dirPath;

    private boolean isSelected;

    //保存该相册下的图片文件
    private List<Photo> photoList;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    /**
     * Returns the stored list reference itself, so edits by the caller change this folder's
     * contents.
     */
    public List<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }
}

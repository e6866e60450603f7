package com.km.sunnymoonfaces;

import com.km.sunnymoonfaces.ui.GalleryActivity;

import java.util.Comparator;

/**
 * Orders gallery files newest first, by their last-modified time.
 */
public class SortComparator implements Comparator<GalleryActivity.FileItem> {

    @Override
    public int compare(GalleryActivity.FileItem first, GalleryActivity.FileItem second) {
        // Second before first gives newest first; a null date on second throws.
        return second.getModifiedDate().compareTo(first.getModifiedDate());
    }
}

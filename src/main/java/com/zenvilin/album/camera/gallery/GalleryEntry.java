/*
 * Contract shared by gallery grid entries for their section header, list position, time text and
 * whether they can be selected.
 */
package com.zenvilin.album.camera.gallery;

public interface GalleryEntry {
     void setPosition(int position);

     String getTime();

     void setHeader(HeaderItem header);

     int getPosition();

     boolean isSelectable();
}

/*
 * Response envelope for place media: PhotoGalleryModel uses the media list only when no error
 * object was parsed.
 */
package com.soltefen.urbancrawlapp.jsonobjs;

import java.util.ArrayList;

public class MediaList {

    ArrayList<MediaObj> media;
    MediaError error;

    /**
     * Only message has a getter; name and statusCode are filled by Gson but not read here.
     */
    class MediaError{
        String name;
        String message;
        int statusCode;

        public String getMessage() {
            return message;
        }
    }

    public ArrayList<MediaObj> getMedia() {
        return media;
    }

    public MediaError getError() {
        return error;
    }
}

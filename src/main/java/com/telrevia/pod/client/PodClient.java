package com.telrevia.pod.client;

import java.io.File;
import java.io.IOException;

/**
 * A logged-in client of the POD application whose uploads return the POD id when they are done.
 * An upload that does not complete throws an IOException with the reason.
 */
public interface PodClient {

    /**
     * Returns the POD id of the image upload.
     */
    String uploadImage(String podTitle, String description, String sourceCaption,
	    File imageFile, File[] voeventFiles) throws IOException;

    String uploadMovie(String podTitle, String description, String sourceCaption,
	    File movieFile, File thumbnailFile, File[] voeventFiles) throws IOException;

    /**
     * Sends only voevent files, with no title, description, caption or media.
     */
    String uploadXml(File[] voeventFiles) throws IOException;
}

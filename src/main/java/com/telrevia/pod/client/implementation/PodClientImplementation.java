package com.telrevia.pod.client.implementation;

import com.telrevia.pod.client.HttpTransferEvent;
import com.telrevia.pod.client.Log;
import com.telrevia.pod.client.PodClient;
import com.telrevia.pod.client.PodUpload;
import com.telrevia.pod.client.PodUploaderImplementation;

import java.io.File;
import java.io.IOException;

import javax.security.auth.login.FailedLoginException;

/**
 * PodClient on top of PodUploaderImplementation: logs in when made and uploads synchronously.
 */
public class PodClientImplementation implements PodClient {

    static {
	// The Annotator's login and upload error dialogs send the user to this file.
	try {
	    // Runs once, when the class loads and before any constructor, so a login that fails in the
	    // constructor is already logged to the file.
	    Log.initFileLogging(System.getProperty("user.home") + "/pod-client.log");
	} catch (IOException e) {
	    // A log file that cannot be opened must not stop the class from loading; the reason goes
	    // to standard output only.
	    System.out.println("Could not log to pod-client.log: " + e);
	}
    }

    private final PodUploaderImplementation uploader;

    /**
     * Logs in at once: a FailedLoginException means no client is made, so every client has logged
     * in.
     */
    public PodClientImplementation(String url, String username, String password) throws FailedLoginException {
	uploader = new PodUploaderImplementation(url);
	uploader.login(username, password);
    }

    public String uploadImage(String podTitle, String description, String sourceCaption,
	    File imageFile, File[] voeventFiles) throws IOException {
	// podId reads the status as soon as this returns and treats anything but COMPLETE as a
	// failure.
	return podId(uploader.uploadImage(podTitle, description, sourceCaption, imageFile, voeventFiles, null));
    }

    public String uploadMovie(String podTitle, String description, String sourceCaption,
	    File movieFile, File thumbnailFile, File[] voeventFiles) throws IOException {
	return podId(uploader.uploadMovie(podTitle, description, sourceCaption, movieFile, thumbnailFile,
		voeventFiles, null));
    }

    public String uploadXml(File[] voeventFiles) throws IOException {
	return podId(uploader.uploadXml(voeventFiles, null));
    }

    /**
     * The POD id of a completed upload; any other end is thrown with the event's message.
     */
    private static String podId(PodUpload upload) throws IOException {
	// A missing upload and a missing event both end as "Upload did not finish".
	HttpTransferEvent event = upload == null ? null : upload.getHttpTransferEvent();
	if (event == null || event.getStatus() != HttpTransferEvent.COMPLETE) {
	    throw new IOException(event == null ? "Upload did not finish" : event.getMessage());
	}
	return upload.getPodId();
    }
}

package com.telrevia.pod.client;

import com.telrevia.admin.web.user.Person;

import java.io.File;
import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.sasl.AuthenticationException;

/**
 * This interface defines the methods for uploading data to the POD application.
 *
 */

public interface PodUploader {

    /**
     * Authenticates with the remote server to allow file uploads.
     * 
     * @param username of the "producer" of the data
     * @param password of the "producer"
     * @throws FailedLoginException if there is an error authenticating
     */
    void login(String username, String password) throws FailedLoginException;
    
    /**
     * gets the identity of the current user authenticated with the session. The password will not be
     * populated with this. Could be used to display to the end user or to get the UUIDs associated with the
     * account.
     * 
     * @return person object of the authenticated user
     * @throws AuthenticationException requires authentication 
     * @throws IOException problems communicating with the server
     */
    Person getUserIdentity() throws AuthenticationException, IOException;

    /**
     * Uploads a movie with a thumbnail.
     * 
     * Returns immediately and the state is notified with the given listener. If null,
     * no callbacks will be invoked.
     * 
     * @param podTitle
     * @param description optional description describing the movie. In not given, will use the podTitle.
     * @param sourceCaption caption describing the movie. In not given, will use the podTitle.
     * @param movieFile video clip or images to be uploaded
     * @param thumbnailFile thumbnail image for displaying. If null, a thumbnail will be generated.
     * @param voeventFiles VO event files which describe the movie file uploaded. Can be null.
     * @param listener receives the status of the transfer
     * 
     * @return task used for monitoring the upload
     * @throws AuthenticationException requires authentication 
     * @throws IOException problems communicating with the server
     */
    PodUpload uploadMovie(String podTitle, String description, String sourceCaption, 
	    File movieFile, File thumbnailFile, File[] voeventFiles, 
	    HttpTransferEventListener listener) throws AuthenticationException, IOException;

    /**
     * Uploads an image. If you already have a thumbnail, use the uploadMovie() method.
     * Otherwise a thumbnail will be generated.
     * 
     * Returns immediately and the state is notified with the given listener. If null,
     * no callbacks will be invoked.
     * 
     * @param podTitle
     * @param description optional description describing the image. If null, podTitle will be used
     * @param sourceCaption optional caption describing the image. If null, the  podTitle will be used.
     * @param imageFile image to be uploaded
     * @param voeventFiles VO event files which describe the image file uploaded. Can be null.
     * @param listener optional listener for receive status messages
     * 
     * @return task used for monitoring the upload
     * @throws AuthenticationException requires authentication 
     * @throws IOException problems communicating with the server
     */
    PodUpload uploadImage(String podTitle, String description, String sourceCaption, 
	    File imageFile, File[] voeventFiles, 
	    HttpTransferEventListener listener) throws AuthenticationException, IOException;
    
    /**
     * Uploads multiple XML files that describe data held on the POD.
     * 
     * PODs can be either movies or images. The other XML files are optional. This is useful as 
     * PODs might already exist without thumbnails and information needs to be attached to a previous
     * POD. Uploading a POD requires that the server is registered for the podId specified in the movie
     * or image XML files.
     * 
     * Returns immediately and the state is notified with the given listener. If null,
     * no callbacks will be invoked.
     * 
     * @param podFiles XML files describing the POD upload, following the POD xsd. Most often, only a single file is given. Only one Movie or Image can exist in the xml files.
     * @param listener optional listener which can receive asynchronous notifications of the transfer status. Can be null.
     * 
     * @return task used for monitoring the task status
     * @throws AuthenticationException requires authentication 
     * @throws IOException problems communicating with the server
     */
    PodUpload uploadXml(File[] podFiles, HttpTransferEventListener listener) throws AuthenticationException, IOException;
    
    /**
     * Aborts the upload task.
     * 
     * @param podUpload podUpload task to abort
     */
    void abort(PodUpload podUpload);
}

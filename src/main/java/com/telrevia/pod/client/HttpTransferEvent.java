package com.telrevia.pod.client;

/**
 * Asynchronous HTTP file transfer object to report file transfer activity.
 * 
 * @see HttpTransferEventListener
 *
 */
public class HttpTransferEvent {

    /**
     * Optional message associated with the event.
     */
    private String msg;
    
    /**
     * Status of the file transfer activity.
     */
    private int status = 1;
    /**
     * Status indicating the transfer was initialized.
     */
    final public static int INITIALIZED = 1;
    
    /**
     * Status indicating the file transfer is actively transferring bytes.
     */
    final public static int IN_PROGRESS = 2;
    
    /**
     * Status indicating the file transfer was completed successfully.
     */
    final public static int COMPLETE = 4;
    
    /**
     * Status indicating the file transfer was stopped. 
     */
    final public static int STOPPED = 8;
    
    /**
     * Status indicating the file transfer was suspended and could be resumed.
     */
    final public static int SUSPENDED = 16;
    
    /**
     * Status indicating error during file transfer.
     */
    final public static int ERROR = 32;

    /**
     * Task used to upload to POD.
     */
    private PodUpload podUpload;
    
    /**
     * POD ID of the uploaded data if available.
     */
    private String podId;
    
    /**
     * Sets the message associated with the event.
     * 
     * @param msg
     */
    public void setMessage(String msg) {
	// The message is free text and may be null.
	this.msg = msg;
    }

    /**
     * gets the message associated with the event.
     */
    public String getMessage() {
	return msg;
    }

    /**
     * Sets the value of the status.
     * @see #INITIALIZED
     * @see #IN_PROGRESS
     * @see #COMPLETE
     * @see #STOPPED
     * @see #SUSPENDED
     * @see #ERROR
     * 
     * @param status file transfer status
     */
    public void setStatus(int status) {
	// The values are powers of two, but the setter stores whatever it is given; no check keeps it
	// within the listed constants.
	this.status = status;
    }

    /**
     * gets the status of the file transfer.
     * 
     * @return status of file transfer
     */
    public int getStatus() {
	// Starts as INITIALIZED (1) until a status is set.
	return status;
    }
    
    /**
     * Sets the POD upload task which generated the event.
     * @param podUpload pod upload task 
     */
    public void setPodUpload(PodUpload podUpload) {
	// Links the event back to its task so a listener can abort or read the POD ID.
	this.podUpload = podUpload;
    }
    
    /**
     * gets the POD upload task which generated the event.
     * @return podUpload pod upload task
     */
   public PodUpload getPodUpload() {
        return podUpload;
    }
    
   /**
    * Sets the POD ID associated with the upload.
    * 
    * @param podId POD ID
    */
    public void setPodId(String podId) {
	this.podId = podId;
    }
    
    /**
     * gets the POD ID associated with the upload.
     * @return podId PODID
     */
    public String getPodId() {
	// Null until the upload provides an ID.
	return podId;
    }
}

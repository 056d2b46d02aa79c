package com.telrevia.pod.client;

/**
 * POD upload implementation.
 *
 */
public class PodUploadImplementation implements PodUpload {

    private PodUploader podUploader;
    
    /**
     * Each task starts with its own event in INITIALIZED state, so getHttpTransferEvent never
     * returns null unless null is set later.
     */
    private volatile HttpTransferEvent event = new HttpTransferEvent();
    
    public PodUploadImplementation() {
	
    }
    
    public PodUploadImplementation(PodUploader podUploader) {
	this.podUploader = podUploader;
    }
    
    /**
     * Aborts the current upload.
     * 
     */
    public void abort() {
	// The no-argument constructor leaves podUploader null, so abort then throws
	// NullPointerException.
	podUploader.abort(this);
    }
    
    /**
     * Gets the HTTP event status object describing the upload task status.
     * 
     * @return event earliest event reported
     */
    public HttpTransferEvent getHttpTransferEvent() {
	return event;
    }
    
    /**
     * Sets the HTTP event which can be used to report transfer status.
     * 
     * @param event - earliest event reported
     */
    public void setHttpTransferEvent(HttpTransferEvent event) {
	this.event = event;
    }
    
    /**
     * PODID generated for the data in this upload. Can be null if not available.
     * 
     * @return POD ID
     */
    public String getPodId() {
	String podId = null;
	// The event may have been replaced with null through the setter, so it is checked first.
	if (event != null) podId = event.getPodId();
	return podId;
    }
}

package com.telrevia.pod.client;

/**
 * Interface of an POD upload task.
 *
 */
public interface PodUpload {

    /**
     * Aborts the current upload.
     * 
     */
    void abort();
    
    /**
     * Gets the HTTP event status object describing the upload task status.
     * 
     * @return event earliest event reported
     */
    HttpTransferEvent getHttpTransferEvent(); 
    
    /**
     * Sets the HTTP event which can be used to report transfer status.
     * 
     * @param event - earliest event reported
     */
    void setHttpTransferEvent(HttpTransferEvent event);

    /**
     * PODID generated for the data in this upload. Can be null if not available.
     * 
     * @return POD ID
     */
    String getPodId();
    
}

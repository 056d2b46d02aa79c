package com.telrevia.pod.client;

/**
 * Interface of an upload task. The task is started through Runnable.run().
 *
 */
public interface UploadTask extends Runnable {
    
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
    
}

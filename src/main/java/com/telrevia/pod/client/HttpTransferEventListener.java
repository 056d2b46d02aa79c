package com.telrevia.pod.client;

/**
 * This interface is used for listening to file upload events.
 * 
 */
public interface HttpTransferEventListener {

    /**
     * Callback invoked asynchronously for upload events described by the
     * HttpTransferEvent.
     * 
     * @param evt the transfer event
     */
   public void dataTransferAcknowledged(HttpTransferEvent evt);
}

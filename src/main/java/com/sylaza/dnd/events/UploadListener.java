/*
 * Callbacks for an upload that completes or is canceled.
 */
package com.sylaza.dnd.events;

public interface UploadListener {
        public void uploadCompleted(TransferEvent e);
        public void uploadCanceled(TransferEvent e);
    }

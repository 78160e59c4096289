package com.sylaza.dnd.events;

public interface UploadListener {
        public void uploadCompleted(UploadEvent e);
        public void uploadCanceled(UploadEvent e);
    }

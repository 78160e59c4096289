package com.sylaza.net;

/**
 * A progress dialog whose Cancel is pressed as soon as a file starts.
 */
public class CancellingDialog extends TransferProgressDialog {
    public void startTransfer(int type, String path, String server) {
        super.startTransfer(type, path, server);
        // Runs after super.startTransfer, so every cancel follows a file's start.
        onCancel(null);
    }
}

package com.sylaza.net;

/**
 * A file name paired with its FileAttrs, both settable.
 */
public interface IRemoteFile {

    public abstract String getFilename();

    public abstract FileAttrs getAttrs();

    /**
     * Sets the file attributes
     */
    public abstract void setAttrs(FileAttrs attrs);

    public abstract void setFileName(String filename);

}

package com.sylaza.net;

/**
 * A file name paired with its FileAttributes, both settable.
 */
public interface IRemoteFile {

    public abstract String getName();

    public abstract FileAttributes getAttributes();

    /**
     * Sets the file attributes
     */
    public abstract void setAttrs(FileAttributes attrs);

    public abstract void setFileName(String filename);

}

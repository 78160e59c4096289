package com.sylaza.net;

public class FileAttributes {
  private long timestamp;
  private long size;
  boolean directory;
  private int linkCount;
  private int groupId;
  private int ownerId;

  boolean symLink;

  /**
   * Only the first character is read: 'd' marks a directory and 'l' a symbolic link. This always
   * returns false, and an empty string throws.
   */
  public boolean parsePermissions(String permissions) {
    directory = permissions.charAt(0) == 'd';
    symLink = permissions.charAt(0) == 'l';
    return false;
  }

  public boolean isDir() {
    return directory;
  }

  public boolean isSymLink() {
    return symLink;
  }

  public long getMTime() {
    return timestamp;
  }

  public long getSize() {
    return size;
  }

  public void setLinkCount(int l) {
    linkCount = l;  
  }

  public void setGroupId(int i) {
    groupId = i;
  }

  public void setOwnerId(int i) {
    ownerId = i;
  }

  public void setSize(long l) {
      size = l;
  }

  public void setDirectory(boolean d) {
    this.directory = d;
  }

  public void setTimestamp(long aLong) {
    timestamp = aLong;
  }
}

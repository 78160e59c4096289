package com.sylaza.net;

import java.util.Calendar;
import java.util.Date;

public class FtpListingEntry implements IRemoteFile {

  String name;
  FileAttributes attributes;


  /**
   * This is static, so one detection applies to every entry parsed afterwards.
   */
  private static boolean windowsServer = false;

  protected FtpListingEntry() {
  }

  public static FtpListingEntry parse(String entry) {
    FtpListingEntry lt;
    if (windowsServer) {
      lt = new DosListingEntry(entry);
    } else {
      lt = new UnixRemoteFile(entry);
    }
    // Entries left without a name come back as null, so callers can skip them.
    return (lt.getName() == null) ? null : lt;
  }

  public String getName() {
    return name;
  }

  public FileAttributes getAttributes() {
    return attributes;
  }

  public void setAttrs(FileAttributes attrs) {
    attributes = attrs;
  }

  public void setFileName(String filename) {
    name = filename;
  }

  /**
   * A date that a listing gave with a time of day and the current year put in front. Such a
   * listing shows only the past months, so a date later than tomorrow is from the year before.
   */
  static Date pastDate(Date date) {
    if (date.getTime() <= System.currentTimeMillis() + 24L * 60 * 60 * 1000) {
      return date;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.YEAR, -1);
    return cal.getTime();
  }

  public static void detectServerType(String line) {
    // A line containing "MS" or "Windows" selects DOS parsing; any other line switches back to
    // Unix.
    windowsServer = (line.indexOf("MS") != -1) || (line.indexOf("Windows") != -1);
  }
}

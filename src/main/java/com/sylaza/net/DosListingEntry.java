package com.sylaza.net;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DosListingEntry extends FtpListingEntry {
  DosListingEntry() {
    super();
  }

  /**
   * Fixed columns: date at 0–8, time at 10–16, "<DIR>" at 24–28, size at 30–38, and the name from
   * 39 on. A line shorter than 39 characters throws.
   */
  public DosListingEntry(String entry) {

    String fsName = "";
    attributes = new FileAttributes();
    // dos date will normally involve 2 tokens
    // as such we join them and parse them at once
    String date = entry.substring(0, 9) + entry.substring(10, 17);
    DateFormat fmt = new SimpleDateFormat("MM-dd-yyHH:mm");
    try {
      Date d = fmt.parse(date);
      attributes.setTimestamp(d.getTime());
    } catch (ParseException e) {
      // An unparsable date only prints a trace, and the timestamp stays 0.
      e.printStackTrace();    
    }
    fsName = entry.substring(24, 29);
    if (fsName.equals("<DIR>")) { // folder
      attributes.setDirectory(true);
    } else { // must be a file
      String str = entry.substring(30, 39);
      if (str == null) {
        str = "0";
      }
      attributes.setSize(Long.parseLong(str.trim()));
    }
    // read everything here as filename may have spaces
    name = entry.substring(39, entry.length());

  }
}

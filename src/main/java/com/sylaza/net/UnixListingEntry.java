package com.sylaza.net;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses one line of a Unix long-format listing into a name and attributes.
 */
public class UnixListingEntry extends FtpListingEntry {
  UnixListingEntry() {
    super();
  }

  public UnixListingEntry(String entry) {

    // Splitting on single spaces turns column padding into empty tokens, which are skipped below.
    // l counts real fields, while i indexes raw tokens.
    String[] tokens = entry.split(" ");
    Calendar cal = Calendar.getInstance();
    String fsName;

    String mtime = "";

    // Lines with too few tokens leave name null, and a caller then drops the entry.
    if (tokens.length < 8) {
      name = null;
      return;
    }
    for (int i = 0, l = 0; i < tokens.length; i++) {
      fsName = tokens[i];
      if (fsName.trim().equals("")) {
        continue;
      }
      // Field order: permissions, link count, owner, group, size, month, day, time or year, name.
      switch (l) {
        case 0: {
          attributes = new FileAttributes();
          attributes.parsePermissions(tokens[i]);
          break;

        }
        case 1: {
          try {
            // Non-numeric values, such as owner or group names, are stored as 0.
            attributes.setLinkCount(Integer.parseInt(tokens[i]));
          } catch (NumberFormatException e) {
            attributes.setLinkCount(0);
          }
          break;
        }
        case 2: {
          try {
            attributes.setOwnerId(Integer.parseInt(tokens[i]));
          } catch (NumberFormatException e) {
            attributes.setOwnerId(0);
          }
          break;

        }
        case 3: {
          try {
            attributes.setGroupId(Integer.parseInt(tokens[i]));
          } catch (NumberFormatException e) {
            attributes.setGroupId(0);
          }
          break;
        }
        case 4: {
          // A non-numeric size is not caught, so the whole constructor fails.
          attributes.setSize(Long.parseLong(tokens[i]));
          break;
        }
        case 5: {

          // month
          if (tokens[i + 2].indexOf(":") != -1) {
          }
          mtime += tokens[i] + " ";
          break;
        }
        case 6: {
          mtime += tokens[i] + " ";
          break;
        }
        case 7: {
          // a time of day instead of a year means the current year, or the one before
          mtime += tokens[i];
          Date date;
          try {
            if (tokens[i].indexOf(":") != -1) {

              // For example, "Mar 05 14:30" is parsed as "<current year> Mar 05 14:30". Month
              // names are English, whatever the default locale.
              DateFormat fmt = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.ENGLISH);
              mtime = cal.get(Calendar.YEAR) + " " + mtime;
              date = pastDate(fmt.parse(mtime));
              attributes.setTimestamp(date.getTime());
            } else {
              DateFormat fmt = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
              date = fmt.parse(mtime);
              attributes.setTimestamp(date.getTime());
            }
          } catch (Exception e) {
            // A bad date is only logged. The timestamp stays 0 and the entry is kept.
            System.err.println("unparsable data for " + entry);
          }
          break;
        }
        case 8: {
          // Without a ninth field this case never runs, so name stays null and a caller drops the
          // entry.
          name = "";
          if (i == tokens.length - 1) {
            name = tokens[i] == null ? "" : tokens[i];
          } else {
            // the rest of the line is the name, which may contain spaces
            name = tokens[i++];
            // Empty tokens are rejoined too, so runs of spaces inside the name survive. i then
            // passes the end, which ends the outer loop.
            while (i < tokens.length) {
              name += " " + tokens[i++];
            }
          }
          break;
        }
      }
      l++;
    }
  }


}

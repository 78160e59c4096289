package com.sylaza.net;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UnixRemoteFile extends FtpListingEntry {

    UnixRemoteFile() {
    }

    public UnixRemoteFile(String line) {
        // Splitting on single spaces leaves empty entries for runs of spaces, so columns are
        // counted separately from array indices.
        String parts[] = line.split(" ");
        Calendar cal = Calendar.getInstance();
        String dateTime = "";

        // Fewer than eight space-separated pieces cannot hold a full listing line, so the entry is
        // left without a name.
        if (parts.length < 8) {
            name = null;
            return;
        }

        // column counts only the non-empty fields of the listing line
        int column = 0;
        for (int i = 0; i < parts.length; i++) {
            // Past the name's first word, empty entries are runs of spaces inside the name.
            if (parts[i].trim().equals("") && column != 9) {
                continue;
            }
            switch (column) {
                case 0:
                    attributes = new FileAttributes();
                    attributes.parsePermissions(parts[i]);
                    break;
                case 1:
                    try {
                        attributes.setLinkCount(Integer.parseInt(parts[i]));
                    } catch (NumberFormatException ex) {
                        attributes.setLinkCount(0);
                    }
                    break;
                case 2:
                    try {
                        attributes.setOwnerId(Integer.parseInt(parts[i]));
                    } catch (NumberFormatException ex) {
                        attributes.setOwnerId(0);
                    }
                    break;
                case 3:
                    try {
                        attributes.setGroupId(Integer.parseInt(parts[i]));
                    } catch (NumberFormatException ex) {
                        attributes.setGroupId(0);
                    }
                    break;
                case 4:
                    // A size that is not a number throws NumberFormatException, unlike the id
                    // fields, which fall back to 0.
                    attributes.setSize(Long.parseLong(parts[i]));
                    break;
                case 5:
                    if (parts[i + 2].indexOf(":") != -1) {
                    }
                    // fall through: month and day both go into the date text
                case 6:
                    dateTime = dateTime + parts[i] + " ";
                    break;
                case 7:
                    dateTime += parts[i];
                    try {
                        // A time of day in this field means the year is left out, so the current
                        // year is put in front; otherwise the field is the year. Month names are
                        // English, whatever the default locale.
                        if (parts[i].indexOf(":") != -1) {
                            SimpleDateFormat dateFormat =
                                    new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.ENGLISH);
                            dateTime = cal.get(Calendar.YEAR) + " " + dateTime;
                            Date date = pastDate(dateFormat.parse(dateTime));
                            attributes.setTimestamp(date.getTime());
                        } else {
                            SimpleDateFormat dateFormat =
                                    new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
                            Date date = dateFormat.parse(dateTime);
                            attributes.setTimestamp(date.getTime());
                        }
                    } catch (Exception ex) {
                        System.err.println("unparsable data for " + line);
                    }
                    break;
                case 8:
                    // The first word of the name; the next case appends the rest.
                    name = (parts[i] == null ? "" : parts[i]);
                    break;
                case 9:
                    if (i > 8) {
                        while (i < parts.length) {
                            // For a symlink, the words after "->" are skipped, so the name holds
                            // only the link itself.
                            if (attributes.isSymLink() && parts[i].trim().equals("->")) {
                                i++;
                                break;
                            }
                            name += " " + parts[i++];
                        }
                    }
            }
            column++;
        }

        // A line with enough pieces but no name column leaves name null here, and trim throws.
        name = name.trim();
    }
}

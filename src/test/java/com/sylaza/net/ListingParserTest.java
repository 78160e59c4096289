/*
 * Checks FtpListingEntry.parse and UnixListingEntry on sample listing lines: names, sizes,
 * directory and link flags, and modification times. detectServerType sets shared state that
 * chooses the parser, so each test that depends on it sets it first, and it is put back to "*nix"
 * after every test.
 */
package com.sylaza.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * FtpListingEntry.parse reads Unix listings through UnixRemoteFile and, once a server named
 * Microsoft has been seen, DOS listings through DosListingEntry.
 */
public class ListingParserTest {

    @AfterEach
    void unixAgain() {
        FtpListingEntry.detectServerType("*nix");
    }

    @Test
    void unixLinesKeepSpacesInNamesShowASymlinkByItsOwnNameAndDropTheTotal() {
        FtpListingEntry.detectServerType("220 ProFTPD Server");
        // A "total" summary line yields no entry.
        assertNull(FtpListingEntry.parse("total 24"));

        // Two spaces inside the name are kept, so the name is taken as the rest of the line rather
        // than split on spaces.
        FtpListingEntry file = FtpListingEntry.parse("-rw-r--r--   1 alice staff     12345 Mar  5 14:30 my  holiday photo.jpg");
        assertTrue(file instanceof UnixRemoteFile);
        assertEquals("my  holiday photo.jpg", file.getName());
        assertEquals(12345, file.getAttributes().getSize());
        assertFalse(file.getAttributes().isDir());

        // A year in place of the time of day gives that year; getYear counts from 1900.
        FtpListingEntry old = FtpListingEntry.parse("drwxr-xr-x   2 1000  1000         0 Jan 02  2019 albums");
        assertTrue(old.getAttributes().isDir());
        assertEquals(2019 - 1900, new java.util.Date(old.getAttributes().getMTime()).getYear());

        // The text after " -> " is the link target and is not part of the name.
        FtpListingEntry link = FtpListingEntry.parse("lrwxrwxrwx   1 alice staff        9 Mar  5 14:30 latest -> pics/a.jpg");
        assertEquals("latest", link.getName());
        assertTrue(link.getAttributes().isSymLink());
    }

    /** Both Unix parsers, where German month names differ from the listing's English ones. */
    @Test
    void datesAreReadInEnglishAndATimeOfDayIsNeverAhead() {
        Locale locale = Locale.getDefault();
        // The default locale is shared by the whole JVM, so it is changed only inside the try and
        // restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            String late = "-rw-r--r--   1 alice staff        10 Dec 31 23:59 late.txt";
            // A line without a year may be at most a day ahead of now. Dec 31 23:59 read in the
            // current year lies in the future for nearly the whole year, so the parser has to move
            // it back a year; the extra day allows for the time zone.
            long tomorrow = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
            for (FtpListingEntry entry : List.of(FtpListingEntry.parse(late), new UnixListingEntry(late))) {
                long time = entry.getAttributes().getMTime();
                assertTrue(time != 0 && time <= tomorrow, entry.getClass() + " " + new java.util.Date(time));
            }
            FtpListingEntry old = new UnixListingEntry("drwxr-xr-x   2 1000  1000         0 Oct 02  2019 albums");
            assertEquals(2019 - 1900, new java.util.Date(old.getAttributes().getMTime()).getYear());
            // getMonth is zero-based, so 9 is October.
            assertEquals(9, new java.util.Date(old.getAttributes().getMTime()).getMonth());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void dosLinesGiveFilesWithSizesAndDirectories() {
        // "MS" selects the DOS parser for the lines below.
        FtpListingEntry.detectServerType("MS");
        // <DIR> marks a directory, and the name after it keeps its space.
        FtpListingEntry dir = FtpListingEntry.parse("02-16-04  10:31AM       <DIR>          My Pictures");
        assertEquals("My Pictures", dir.getName());
        assertTrue(dir.getAttributes().isDir());

        FtpListingEntry file = FtpListingEntry.parse("02-16-04  10:31AM                 1234 notes.txt");
        assertEquals("notes.txt", file.getName());
        assertEquals(1234, file.getAttributes().getSize());
        assertFalse(file.getAttributes().isDir());
    }
}

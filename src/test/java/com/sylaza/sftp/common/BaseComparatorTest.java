/*
 * Drives BaseComparator through every sort column with local File objects and with parsed FTP
 * listing lines. The sortedBy helper sets a column and, if the order comes out descending, sets it
 * again so that every check starts ascending.
 */
package com.sylaza.sftp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylaza.net.FtpListingEntry;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The orders a file table sorts by: columns 0 type, 1 name, 2 date, 3 size, for local files and
 * for listed remote ones, each reversed by choosing the column again.
 */
public class BaseComparatorTest {
    @TempDir
    File dir;

    /**
     * Overrides length and lastModified so date and size results can be checked as exact numbers
     * without real files.
     */
    static File sized(File parent, String name, long length, long modified) {
        return new File(parent, name) {
            public long length() {
                return length;
            }

            public long lastModified() {
                return modified;
            }
        };
    }

    /** Ascending by the column: choosing a column again reverses the order. */
    BaseComparator sortedBy(int column) {
        BaseComparator cmp = new BaseComparator();
        cmp.setSortColumn(column);
        if (cmp.getSortOrder() < 0) {
            cmp.setSortColumn(column);
        }
        return cmp;
    }

    @Test
    void localFilesSortByTypeNameDateAndSize() throws Exception {
        File sub = new File(dir, "sub");
        sub.mkdir();
        File file = new File(dir, "a.txt");
        file.createNewFile();
        BaseComparator type = sortedBy(0);
        assertTrue(type.compare(sub, file) > 0, "ascending puts files before folders");

        File current = new File(dir, "sub");
        BaseComparator name = sortedBy(1);
        name.setCurrentFolder(current);
        // dir is the parent of the current folder, so it sorts as "..", which precedes "0a"
        // because '.' comes before '0'.
        File[] names = {new File(dir, "b"), new File(dir, "0a"), dir};
        Arrays.sort(names, name);
        assertEquals(dir, names[0], "the parent entry sorts as ..");
        // Choosing column 1 again flips to descending, so the parent entry moves last.
        name.setSortColumn(1);
        Arrays.sort(names, name);
        assertEquals(dir, names[2]);

        BaseComparator date = sortedBy(2);
        // Times compare in whole seconds: 10000 and 10900 ms both give 10, while 10000 against
        // 12000 gives 10 - 12 = -2.
        assertEquals(0, date.compare(sized(dir, "x", 0, 10_000), sized(dir, "y", 0, 10_900)), "within a second");
        assertEquals(-2, date.compare(sized(dir, "x", 0, 10_000), sized(dir, "y", 0, 12_000)));

        BaseComparator size = sortedBy(3);
        // Size gives the plain difference, 5 - 10 = -5, but only 1 when the difference, here
        // nearly six billion, is too large for an int.
        assertEquals(-5, size.compare(sized(dir, "x", 5, 0), sized(dir, "y", 10, 0)));
        assertEquals(1, size.compare(sized(dir, "x", 6_000_000_000L, 0), sized(dir, "y", 10, 0)));
        // Column 100 is not a sort column, so the file and the folder compare as equal.
        assertEquals(0, new BaseComparator() {{ setSortColumn(100); }}.compare(file, sub));
    }

    @Test
    void remoteEntriesSortByTheirAttributes() {
        FtpListingEntry folder = FtpListingEntry.parse("drwxr-xr-x 2 u g 0 Jan 02 2019 photos");
        FtpListingEntry older = FtpListingEntry.parse("-rw-r--r-- 1 u g 300 Jan 02 2018 big.jpg");
        FtpListingEntry newer = FtpListingEntry.parse("-rw-r--r-- 1 u g 20 Jan 03 2018 a.jpg");
        List<FtpListingEntry> entries = Arrays.asList(folder, older, newer);

        entries.sort(sortedBy(0));
        assertEquals(folder, entries.get(2));
        entries.sort(sortedBy(1));
        assertEquals(List.of(newer, older, folder), entries);
        entries.sort(sortedBy(2));
        assertEquals(List.of(older, newer, folder), entries);
        entries.sort(sortedBy(3));
        // The folder's listed size of 0 sorts before 20 and 300.
        assertEquals(List.of(folder, newer, older), entries);
    }
}

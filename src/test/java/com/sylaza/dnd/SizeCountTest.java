/*
 * Checks the byte size and file count that DNDPlus.calcSize gathers for a drop. It walks into
 * folders, applies the allowed types set through CommonUtil, and sets reject when a type is
 * unwanted under the reject action or a file exceeds singleFileLimit.
 */
package com.sylaza.dnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrira.upload.AppletDriver;
import com.sylaza.dnd.util.CommonUtil;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DNDPlus counts what a drop will send: folders walked, unwanted types filtered or rejected,
 * and a file over max_file rejects the drop.
 */
public class SizeCountTest {
    @TempDir
    File dir;

    /**
     * Types set through a new CommonUtil reach DNDPlus, so they are shared; clearing them keeps
     * later tests from filtering.
     */
    @AfterEach
    void allowAll() {
        new CommonUtil().setAllowTypes(null);
    }


    /**
     * Passing null leaves filter_action unset, so its default is what gets tested.
     */
    DNDPlus dnd(String filterAction) {
        DNDPlus dnd = new DNDPlus();
        Properties props = new Properties();
        props.setProperty("url", "http://127.0.0.1/upload");
        if (filterAction != null) {
            props.setProperty("filter_action", filterAction);
        }
        dnd.setProps(props);
        return dnd;
    }

    @Test
    void foldersAreWalkedAndFilteredTypesLeftOut() throws Exception {
        File sub = new File(dir, "sub");
        sub.mkdir();
        AppletDriver.file(dir, "a.jpg", 1000);
        AppletDriver.file(sub, "b.jpg", 300);
        AppletDriver.file(sub, "c.txt", 5000);
        DNDPlus dnd = dnd("filter");
        new CommonUtil().setAllowTypes(new String[] {"jpg"});
        dnd.calcSize(dir);
        // Only the two jpg files count, 1000 + 300 = 1300; the 5000 bytes of c.txt are left out.
        assertEquals(1300, dnd.size);
        assertEquals(2, dnd.filesToUpload);
        assertFalse(dnd.reject);

        // The jpg-only types still apply here, so c.txt now rejects the drop instead of being
        // filtered.
        dnd = dnd(null);
        dnd.calcSize(dir);
        assertTrue(dnd.reject, "filter_action defaults to reject");
    }

    @Test
    void aFileOverMaxFileRejectsTheDrop() throws Exception {
        DNDPlus dnd = dnd(null);
        // The limit is 2 * 1024 = 2048, so a file of exactly that size passes and one byte more
        // rejects the drop.
        dnd.singleFileLimit = 2 * 1024;
        dnd.calcSize(AppletDriver.file(dir, "small.jpg", 2048));
        assertFalse(dnd.reject);
        dnd.calcSize(AppletDriver.file(dir, "big.jpg", 2049));
        assertTrue(dnd.reject);
        // The size stays at 2048 from the first call, so the rejected file adds nothing and size
        // carries over between calls on the same object.
        assertEquals(2048, dnd.size);
    }
}

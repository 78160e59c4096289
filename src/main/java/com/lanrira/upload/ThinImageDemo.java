/*
 * Demo variant: once normal setup is done, DemoUtil adjusts the properties, and they are handed
 * back to dnd.
 */
package com.lanrira.upload;

import com.sylaza.dnd.util.DemoUtil;

public class ThinImageDemo extends ThinImageUpload {

    public void init() {
        version = "Thin Image Upload. Demo Version 1.04";
        super.init();
        DemoUtil.lockDown(props, this);
        dnd.setProps(props);
    }

}

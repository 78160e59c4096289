/*
 * A directory's listed entries are passed to uploadFiles with the same stream; anything else goes
 * to the inherited sendFile.
 */
package com.sylaza.dnd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class  LocalFolderTransfer extends LocalTransfer {
  protected void sendFile(File f, OutputStream out) throws IOException {
    if (f.isDirectory()) {
      File[] list = f.listFiles();
      // An unreadable directory lists nothing.
      if (list != null)
        uploadFiles(list,out);
    } else {
      super.sendFile(f, out);
    }
  }
}

package com.sylaza.dnd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class PosterPlus extends Poster {
    /**
     * Directories are sent recursively through sendFiles, so nested files get their own part
     * headers.
     */
    protected void sendFile(File f, OutputStream out)
            throws IOException {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            // An unreadable directory lists nothing, as it has no headers either.
            if (files != null)
                sendFiles(files, out);
        } else {
            super.sendFile(f, out);
        }
    }
}

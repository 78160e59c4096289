/*
 * Stand-in for the JPEG codec that left the JDK: only the members that ScaleUtil calls. The
 * encoder hands on to ImageIO's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}

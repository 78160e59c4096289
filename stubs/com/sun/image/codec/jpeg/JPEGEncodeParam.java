/*
 * Stand-in for the JPEG codec that left the JDK: the compression quality, from 0 to 1, that the
 * encoder writes with.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    /**
     * forceBaseline is not used: ImageIO's writer writes baseline JPEG.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}

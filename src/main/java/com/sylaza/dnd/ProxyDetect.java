package com.sylaza.dnd;

/**
 * Base proxy detector; subclasses fill in the proxy host and port.
 */
public class ProxyDetect {
    String proxyHost;
    String postLocation;
    /**
     * The port defaults to 80. While the host stays null the connection goes direct.
     */
    int proxyPort = 80;
    /**
     * The base detector sets nothing.
     */
    public void detect() {
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setPostLocation(String postLocation) {
        this.postLocation = postLocation;
    }
}

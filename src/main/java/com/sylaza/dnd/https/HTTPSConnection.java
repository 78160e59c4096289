/*
 * Opens the upload connection over SSL, either straight to the target host or through a proxy
 * tunnel set up with an HTTP CONNECT request. The SSL context is built once in the constructor and
 * used for every socket, and openConnection then fills the inherited sock, in and out fields.
 */
package com.sylaza.dnd.https;

import com.sylaza.dnd.HTTPConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HTTPSConnection extends HTTPConnection {
    
    SSLContext context = null;
    /**
     * A failure building the context is printed and rethrown unchecked, so no instance exists
     * without a context.
     */
    public HTTPSConnection(String postLocation) throws MalformedURLException
    {
        super(postLocation);
        try
        {
            context = SSLContext.getInstance("SSL");
            context.init(null, new TrustManager[] { new DNDTrustManager(null) }, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }
    
    public void openConnection () throws IOException, UnknownHostException 
    {
        // getPort gives -1 when the URL names no port, and 443 is used then.
        int sslPort = (location.getPort()< 0? 443: location.getPort()) ;
        String sslHost = location.getHost();
        

        if (proxyHost == null)
        {
            sock   = context.getSocketFactory().createSocket(sslHost,sslPort);
            ((SSLSocket)sock).startHandshake();
            in = sock.getInputStream();
            out = sock.getOutputStream();
        }
        else
        {
            Socket proxy = new Socket(proxyHost, proxyPort);
        
            SSLSocketFactory factory = context.getSocketFactory();
            in = proxy.getInputStream();
            out = proxy.getOutputStream();
            // The request is the CONNECT line plus an empty line that ends the headers, e.g.
            // "CONNECT host:443 HTTP/1.1" for a URL without a port.
            String header = "CONNECT " + sslHost + ":" + sslPort + " HTTP/1.1\r\n";
            out.write (header.getBytes ());
            out.write ("\r\n".getBytes ());
            // Read the proxy's whole response, status line, headers and blank line, before
            // tunnelling SSL through it; a byte at a time, so that nothing after it is taken
            StringBuffer reply = new StringBuffer();
            int c;
            while (reply.indexOf("\r\n\r\n") == -1 && (c = in.read()) != -1)
                reply.append((char) c);
            header = reply.toString();
            // Only a 2xx status opens the tunnel, e.g. "HTTP/1.1 200 Connection established"
            if (!header.matches("(?s)HTTP/\\S+ 2\\d\\d.*"))
                throw new IOException("Proxy refused the tunnel: " + header.trim());
            // The SSL socket is layered on the already connected proxy socket, and true makes
            // closing it close the proxy socket too; in and out then switch from the plain proxy
            // streams to the encrypted ones.
            sock = factory.createSocket(proxy, sslHost, sslPort, true);
            ((SSLSocket)sock).startHandshake();
            out = sock.getOutputStream ();
            in = sock.getInputStream ();
            
        }
        
        
    }
}

/*
 * Asks a fixed remote page for a proxy address and, when the first line of the reply holds a
 * colon, stores the text before it as the inherited proxy host and the number after it as the
 * port.
 */
package com.sylaza.dnd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Reads proxy host and port ("host:port") from a remote lookup page.
 */
public class SniffProxy extends ProxyDetect {
    
    
   
    public SniffProxy()
    {
        super();
       
    }
       
    /**
     * Any failure is swallowed and leaves host and port as they were, such as an empty reply where
     * readLine gives null or a port that is not a number; an opened connection is disconnected in
     * every case.
     */
    public void detect()
    {
        HttpURLConnection proxyTest = null;
        try
        {           
            URL u = new URL("http://www.proxy-lookup.example/proxy.php");
          
            proxyTest = (HttpURLConnection) u.openConnection();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(proxyTest.getInputStream()));
            String s = reader.readLine();
            reader.close();
            if (s.indexOf(":") != -1)
            {
                // Only the first two pieces are used, so "h:8080:x" still gives host h and port
                // 8080.
                String[] parts = s.split(":");
                // The port is read first, so an answer without a number sets neither.
                int port = Integer.parseInt(parts[1]);
                proxyHost = parts[0];
                proxyPort  = port;
               
            }
           
            
        }
        catch (Exception ex)
        {
            
        }
        finally
        {
            if (proxyTest != null)
                proxyTest.disconnect();
        }
        
    }
    
}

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
       
    public void detect()
    {
        try
        {           
            URL u = new URL("http://www.proxy-lookup.example/proxy.php");
          
            HttpURLConnection proxyTest = (HttpURLConnection) u.openConnection();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(proxyTest.getInputStream()));
            String s = reader.readLine();
            if (s.indexOf(":") != -1)
            {
                String[] parts = s.split(":");
                proxyHost = parts[0];
                proxyPort  = Integer.parseInt(parts[1]);
               
            }
           
            
        }
        catch (Exception ex)
        {
            
        }
        
    }
    
}

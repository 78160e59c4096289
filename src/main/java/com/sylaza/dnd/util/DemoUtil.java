/*
 * Caps the configured upload limit in the properties the caller passes in and, for an applet
 * served from any other host than a fixed one, adds redirect settings.
 */
package com.sylaza.dnd.util;

import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;

public class DemoUtil {
    
    /**
    * applies demo limitations to any running dnd app
    */

    public  static void lockDown(Properties props,JApplet applet)
    {
    
        String uplimit = props.getProperty("max_upload");
        
        try
        {
           
            if (uplimit != null)
            {
                // Values over 100000 or equal to 0 become 100000, e.g. 250000 becomes 100000 and
                // 5000 stays; a non-numeric value throws, and the catch also sets 100000.
                long uploadLimit = Integer.parseInt(uplimit);
               
                if ( uploadLimit >100000 || uploadLimit == 0)
                {
                    props.put("max_upload","100000");
                }
            }
            else
            {
            
                props.put("max_upload","100000");
            }
           
            if (applet != null)
            {
                URL codebase = applet.getCodeBase();
                if (codebase == null || !codebase.getHost().equals("upload.vendor-store.example"))
                {
                    props.put("external_redir","http://upload.vendor-store.example/store/");
                    props.put("redirect_delay","9000");
                    props.put("external_target","_top");
                }     
            }
            
        }
        catch (Exception ex)
        {
            props.put("max_upload","100000");
        }
        
    }
}

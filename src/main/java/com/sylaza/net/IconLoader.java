/*
 * Loads an icon from a resource next to this class, printing an error and returning null on
 * failure.
 */
package com.sylaza.net;

import javax.swing.ImageIcon;

public class IconLoader
{
    public IconLoader()
    {
    }

    public ImageIcon getImage(String n)
    {
	try
	{
	    return new ImageIcon(getClass().getResource(n));
	}
	catch (Exception ex)
	{
	    System.out.println("error loading " + n);
	    return null;
	}
    }
}

/*
 * Builds the DNDPlus upload component, file chooser and drop-text pane under elevated privileges
 * during construction, so ThinApplet.init finds them ready.
 */
package com.lanrira.upload;

import com.sylaza.dnd.DNDPlus;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;

public class ThinImageUpload extends ThinApplet {

  public ThinImageUpload() {

      version = "Thin Image Upload. Version 1.04";
      AccessController.doPrivileged(new PrivilegedAction(){
            public Object run() {
               try {
                  dnd = new DNDPlus();
                  dnd.setSig(102);
                  chooser = new JFileChooser();
                  pane = (JEditorPane)dnd.getTextArea();
                  // Attaching mlistener here routes drop-pane clicks to the popup menu and to
                  // click-to-browse.
                  pane.addMouseListener(mlistener);
               }
               catch (Exception e) {
                   // Any failure marks permission as denied, which init and start check.
                   permDenied = true;
               }
               return null;
            }
      });
  }

}

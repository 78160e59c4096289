package com.sylaza.dnd;

import com.sylaza.dnd.events.TransferListener;

/**
 * What the library's caller hands to FileTransfer.createTransfer: it hears the TransferEvent, and
 * names the mode (0 sends plain files, any other value sends folders too) and the directory that a
 * local transfer copies into.
 */
public interface ConnectionSettings extends TransferListener {

  public int getMode();

  public String getDirectory();
}

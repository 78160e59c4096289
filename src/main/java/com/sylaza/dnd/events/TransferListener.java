/*
 * Callback that fireTransferEvent calls on each registered listener in turn.
 */
package com.sylaza.dnd.events;

public interface TransferListener {

  public void onTransferEvent(TransferEvent evt);
}

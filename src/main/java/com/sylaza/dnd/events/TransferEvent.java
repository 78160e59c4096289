/*
 * Event handed to each TransferListener; its message stays null until setMessage is called.
 */
package com.sylaza.dnd.events;

import java.util.EventObject;

public class TransferEvent extends EventObject {


  private String message;

  public TransferEvent(Object source) {
    super(source);
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}

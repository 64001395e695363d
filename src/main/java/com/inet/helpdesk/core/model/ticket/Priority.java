package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.core.model.general.Entry;

/**
 * The Priority of a ticket. The priority indicates how much attention needs to be paid to the ticket. The prioValue can be used to sort prioritys.
 */
public class Priority
{

  private int prioValue;
  private String prioName;
  private String fileName;

  @SuppressWarnings("unused")
  private Priority()
  {
    prioValue = 0;
    prioName = null;
    fileName = null;
  }

  /**
   * Arguments come in the order name, file name, value, which differs from the field order.
   */
  public Priority(String prioName, String fileName, int prioValue)
  {
    this.prioName = prioName;
    this.prioValue = prioValue;
    this.fileName = fileName;
  }

  /**
   * Get the value of this priority. The value can be used for sorting
   * @return the value
   */
  public int getPrioValue()
  {
    return this.prioValue;
  }

  /**
   * Get the name of this priority
   * @return the name
   */
  public String getPrioName()
  {
    return this.prioName;
  }
  
  /**
   * Get the name of the icon of this priority
   * @return the name
   */
  public String getFileName()
  {
    return this.fileName;
  }

  /**
   * Creates a priority of a resource.
   * 
   * @param res the resource
   * @return the priority
   */
  public static Priority fromResource(Entry res)
  {
    // The entry id becomes prioValue, so sorting by prioValue sorts by entry id.
    return new Priority(res.getDisplayName(), res.getImageName(), res.getId());
  }
}

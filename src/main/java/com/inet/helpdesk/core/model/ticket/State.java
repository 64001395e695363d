package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.core.model.general.Entry;

import java.io.Serializable;

/**
 * The state of a ticket. Every state has an id, a name and an image,
 * which is able to provide some visual feedback about the state.
 */
public class State implements Serializable
{
  /**
   * Fixed status ids to compare against getId(). STATUS_ANFRAGE (0) is the status of a new ticket.
   */
  public static final int STATUS_AUTORISIERT = 100;
  public static final int STATUS_MANUELL_ESKALIERT = 101;
  public static final int STATUS_GELESEN = 103;

  public static final int STATUS_GENEHMIGUNG = 251;
  
  /**
   * Ticket ist beendet
   */
  public static final int STATUS_BEENDEN = 300;
  
  /**
   * Der Status zum löschen des Tickets und zusätzlich zum archivieren ist 400
   */
  public static final int STATUS_GELOESCHT = 400;

  /**
   * Ticket is on a new status
   */
  public static final int STATUS_ANFRAGE = 0;
  
  private static final long serialVersionUID = 1L;

  
  private int stateId;
  private String name;
  private String filename;
  
  @SuppressWarnings("unused")
  private State()
  {
    
  }
  
  /**
   * Creates a new State.
   */
  public State(int stateId, String name, String filename)
  {
    this.stateId = stateId;
    this.name = name;
    this.filename = filename;
  }

  /**
   * Get the id of the state
   * @return the id
   */
  public int getId()
  {
    return this.stateId;
  }

  /**
   * Get the name of the state
   * @return the name
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * Get the path to the image which is to be displayed to give the user feedback about the state of his ticket.
   * @return the filename
   */
  public String getFilename()
  {
    return this.filename;
  }

  /**
   * Creates a state of a resource.
   * @param res the resource
   * @return the state
   */
  public static State fromResource(Entry res)
  {
    // Uses the entry id as stateId, the display name as name and the image name as filename.
    // Unlike Priority, the constructor takes the id first.
    return new State(res.getId(), res.getDisplayName(), res.getImageName());
  }
}

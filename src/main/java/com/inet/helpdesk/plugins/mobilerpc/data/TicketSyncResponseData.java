package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.Ticket;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Antwort auf die Anfrage {@link TicketSyncRequestData}
 */
public class TicketSyncResponseData
{

  private int[] visibleTickets;

  private int[] removedTickets;

  private int maxVersion;

  private int count;

  /**
   * Stays -1 until setSearchId is called. The other fields stay null or 0 until their setters run.
   */
  private int searchId = -1;

  private ArrayList<Ticket> changedTickets;

  /**
   * @param searchId {@link #searchId}
   */
  public void setSearchId( int searchId )
  {
    this.searchId = searchId;
  }

  /**
   * Such-ID für vorhandene Ticket-Suchliste
   * 
   * @return {@link #searchId}
   */
  public int getSearchId()
  {
    return searchId;
  }

  /**
   * @return {@link #changedTickets}
   */
  public ArrayList<Ticket> getChangedTickets()
  {
    return this.changedTickets;
  }

  /**
   * @return {@link #count}
   */
  public int getCount()
  {
    return this.count;
  }

  /**
   * @return {@link #maxVersion}
   */
  public int getMaxVersion()
  {
    return this.maxVersion;
  }

  /**
   * @return {@link #removedTickets}
   */
  public int[] getRemovedTickets()
  {
    return this.removedTickets;
  }

  /**
   * @return {@link #visibleTickets}
   */
  public int[] getVisibleTickets()
  {
    return this.visibleTickets;
  }

  /**
   * @param changedTickets {@link #changedTickets}
   */
  public void setChangedTickets( ArrayList<Ticket> changedTickets )
  {
    this.changedTickets = changedTickets;
  }

  /**
   * @param count {@link #count}
   */
  public void setCount( int count )
  {
    this.count = count;
  }

  /**
   * @param maxVersion {@link #maxVersion}
   */
  public void setMaxVersion( int maxVersion )
  {
    this.maxVersion = maxVersion;
  }

  /**
   * @param removedTickets {@link #removedTickets}
   */
  public void setRemovedTickets( int[] removedTickets )
  {
    this.removedTickets = removedTickets;
  }

  /**
   * @param visibleTickets {@link #visibleTickets}
   */
  public void setVisibleTickets( int[] visibleTickets )
  {
    this.visibleTickets = visibleTickets;
  }

  /**
   * Liste die Attribute dieses Datensatzes in fester Reihenfolge auf
   * 
   * @return Liste der Felder
   */
  public static Field[] getDeclaredFields()
  {
    ArrayList<Field> fields = new ArrayList<Field>();
    try
    {
      // List order is the order of the returned array, so moving a line changes the result.
      fields.add( TicketSyncResponseData.class.getDeclaredField( "visibleTickets" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "removedTickets" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "maxVersion" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "count" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "searchId" ) );
      fields.add( TicketSyncResponseData.class.getDeclaredField( "changedTickets" ) );
    }
    catch( NoSuchFieldException e )
    {
      // A renamed field makes getDeclaredField throw. Only the fields added before the failing one
      // are returned; if maxVersion is missing, for example, just two fields come back.
      e.printStackTrace();
    }
    catch( SecurityException e )
    {
      e.printStackTrace();
    }
    // Sized to the list, so the result always has exactly as many entries as were found.
    return fields.toArray( new Field[fields.size()] );
  }

}

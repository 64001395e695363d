package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A Ticket is the data representation of a customer's request or question. 
 * The corresponding data set consists of the Ticket's Subject, Resource, State, Priority, last Modification Date and Ticket Id.
 */
public class Ticket implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Fields are kept in insertion order. addData allows the same field more than once, and getValue
   * returns the first match.
   */
  private ArrayList<DataField> data;
  private int version;
  private boolean htmlContent;

  /**
   * Creates the empty list, which the public constructor fills right after calling this().
   */
  private Ticket()
  {
    super();
    data = new ArrayList<DataField>();
    version = -1;
    htmlContent = false;
  }

  public Ticket(int version, int id, int resourceId, String subject, Date lastModified, int statusId, int priorityId)
  {
    this();
    this.version = version;
    // Every ticket built by this constructor holds these six fields, with the id first.
    addData(new DataField(Field.TICKETDATA_TICKETID, id));
    addData(new DataField(Field.TICKETDATA_RESOURCEID, resourceId));
    addData(new DataField(Field.TICKETDATA_STATUSID, statusId));
    addData(new DataField(Field.TICKETDATA_PRIORITYID, priorityId));
    addData(new DataField(Field.TICKETDATA_SUBJECT, subject));
    addData(new DataField(Field.TICKETDATA_LASTMODIFIED, lastModified));
  }

  /**
   * get the id of this ticket
   * @return the id 
   */
  public int getId()
  {
    // Unboxes the result. If the id field was removed, getValue returns null and this throws
    // NullPointerException.
    return getValue(Field.TICKETDATA_TICKETID, Integer.class);
  }

  /**
   * get the version of this ticket
   * @return the version 
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * Add the Data to the ticket
   * @param field the field to add
   * @param value the value to add
   */
  public void addData(Field field, Object value)
  {
    data.add(new DataField(field, value));
  }

  /**
   * Add the Data to the ticket. If this field exists the old value will be replaced with this data
   * @param field the field to set
   * @param value the value to add
   */
  public void setData(Field field, Object value)
  {
    // Removes only the first entry for the field, matched by identity, then appends the new one,
    // so the field moves to the end of the list.
    for (DataField dataField : data) {
      if (dataField.getField() == field) {
        data.remove(dataField);
        // Leaving the loop right after the removal avoids a ConcurrentModificationException from
        // the for-each iterator.
        break;
      }
    }
    data.add(new DataField(field, value));
  }

  /**
   * Remove the DataField from the ticket
   * @param dataField the DataField to remove
   */
  public void removeData(DataField dataField)
  {
    data.remove(dataField);
  }

  /**
   * Add a DataField to this ticket 
   * @param dataField the data
   */
  public void addData(DataField dataField)
  {
    data.add(dataField);
  }

  /**
   * get all data of this ticket
   * @return all data of this ticket
   */
  public ArrayList<DataField> getData()
  {
    // Returns the live list, so changes to it change this ticket.
    return data;
  }

  /**
   * get the value of one field
   * @param field the field
   * @param cls the class of the field
   * @param <T> the class type
   * @return the value or null if the field wasn't found
   */
  public <T> T getValue(Field field, Class<T> cls)
  {
    for (DataField dataField : data) {
      // field must not be null. The first entry with an equal field wins.
      if (field.equals(dataField.getField())) {
        return dataField.getValue(cls);
      }
    }
    return null;
  }

  /**
   * Is this ticket a html content ticket
   * @return true if it is a ticket with html content
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

  /**
   * set if this ticket is a ticket with a html content.
   * @param htmlContent true for html content
   */
  public void setHtmlContent(boolean htmlContent)
  {
    this.htmlContent = htmlContent;
  }

}

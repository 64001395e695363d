package com.inet.helpdesk.core.model.ticket;

import java.io.Serializable;

/**
 * This class defines a field of a parameter for one action. This object will be
 * shown in the create steps dialog and in the administration.
 */
public class FormField implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Options are used in the {@link FormField} class to describe additional options in the properties.
   */
  public static class Option
  {
    /**
     * The field is mandatory. empty or null values are not allowed
     */
    public static final int MANDATORY = 3;

    /**
     * The field is readonly and can't be changed from the user.
     */
    public static final int READONLY = 4;

    /**
     * Only used for Form Fields. Prevent the use of that parameter in the next FormDialog as preset value
     */
    public static final int NEEDSCHANGE = 8 | 1;

    /**
     * Only used for Form Fields. The config FormDialog should be used at the first dialog opening. All FormFields after this parameter receives this parameter
     */
    public static final int FIRSTLEVEL = 1;

    /**
     * Only used for the form fields. This field is hidden in the dialog (HiddenFF) and is no UserParameter. Can be used to store some general settings
     */
    public static final int HIDDEN = 32;

    /**
     * Only used for display the content as html. Html will be visible in the text
     */
    public static final int HTMLCONTENT = 64;

    /**
     * Only valid for this field. The original input will be used in the server validation. Means all fields created by one user
     * for another user will use the original values of the creator. This option can only be set in the field itself to prevent invalid configuration settings
     */
    public static final int SERVERVALIDATION = 16;

    /**
     * Only valid for date or date/time fields. Controls whether a value in the past is allowed.
     */
    public static final int ALLOWDATEINPAST = 128;

    /**
     * used to show a textfield multiline. Applicable only for textfield
     */
    public static final int MULTILINE = 256;
  }

  /**
   * Displayable types
   */
  public static class DisplayType
  {
    /**
     * (Default) Singleline Text
     */
    public static final int TEXTFIELD = 0;

    /**
     * Multiline Text
     */
    public static final int TEXTAREA = 1;

    /**
     * Selection (List)
     */
    public static final int SELECT = 2;

    /**
     * Duration parameter which needs input in minutes.
     */
    public static final int DURATIONINMINUTES = 3;

    /**
     * Input with a small date picker (date)
     */
    public static final int DATE = 4;

    /**
     * Input with a small date picker (Date/Time)
     */
    public static final int DATETIME = 5;

    /**
     * Currency parameter with two decimals.
     */
    public static final int CURRENCY = 6;

    /**
     * Selection (List and editable)
     */
    public static final int EDITABLESELECT = 7;

    /**
     * multiselectable with list
     */
    public static final int MULTISELECT = 8;
  }

  private String field;

  private String value;

  private String display;

  private String notAllowed;

  private String image;

  /**
   * Bit mask of Option values combined with OR. Some options share bits: NEEDSCHANGE is 8|1 and so
   * contains FIRSTLEVEL, and MANDATORY (3) also contains bit 1.
   */
  private int options;

  /**
   * Holds one DisplayType value, not a bit mask.
   */
  private int displayType;

  private int typeId;

  /**
   * Default Constructor.
   */
  public FormField()
  {
    // Leaves all strings null and all ints 0, which means TEXTFIELD, no options and typeId 0.
    super();
  }

  /**
   * Creates a new form field
   * 
   * @param field the field identifier (paramtype). Must be unique inside actionId
   * @param value the default value. Depends on the displayType
   * @param display the displayname of the field
   * @param notAllowed shows that the current property is not allowed to set in the value (and if the user is allowed to read the status)
   * @param image the image of the field displayed near them
   * @param options the options of the field, see {@link Option}
   * @param displayType the type of the field, see {@link DisplayType}
   * @param typeId the typeId of the field
   */
  public FormField(String field, String value, String display, String notAllowed, String image, int options, int displayType, int typeId)
  {
    // Stores every argument as given. options is not checked against Option and may already
    // combine several.
    super();
    this.field = field;
    this.value = value;
    this.display = display;
    this.notAllowed = notAllowed;
    this.image = image;
    this.options = options;
    this.displayType = displayType;
    this.typeId = typeId;
  }

  /**
   * Get the current value of the property. This can be a default value or a set value.
   * 
   * @return the value of the field
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Sets the current value of the property.
   * 
   * @param value the new value
   */
  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Returns the fieldname for this property
   * 
   * @return the fieldname
   */
  public String getField()
  {
    return field;
  }

  /**
   * Get the not allowed setting of the property. If last validation not allowed properties were found on submit it will be returned here.
   * 
   * @return the not allowed property
   */
  public String getNotAllowedValue()
  {
    return notAllowed;
  }

  /**
   * Returns the image URL to the image for this property.
   * 
   * @return the image URL
   */
  public String getImageURL()
  {
    return image;
  }

  /**
   * Sets the image URL for this property to get the image.
   * 
   * @param imageURL the new imageURL
   */
  public void setImageUrl(String imageURL)
  {
    // Writes the same field as setImage.
    image = imageURL;
  }

  /**
   * Sets whether the property is allowed to set in the last wizard dialog.
   * 
   * @param notAllowed whether it is allowed or not
   */
  public void setNotAllowedValue(String notAllowed)
  {
    this.notAllowed = notAllowed;
  }

  /**
   * Returns the type of the display of the form field.
   * 
   * @return the display type
   */
  public int getDisplayType()
  {
    return this.displayType;
  }

  /**
   * Returns the name of the field.
   * 
   * @return the name
   */
  public String getDisplayName()
  {
    return display;
  }

  /**
   * Sets the name of the field.
   * 
   * @param displayName the new name
   */
  public void setDisplay(String displayName)
  {
    this.display = displayName;
  }

  /**
   * Sets the image for this field.
   * 
   * @param displayImage the new image
   */
  public void setImage(String displayImage)
  {
    this.image = displayImage;
  }

  /**
   * Returns the typeId of this field.
   * 
   * @return the type
   */
  public int getTypeId()
  {
    return typeId;
  }

  /**
   * Returns the current options of this field.
   * 
   * @return options
   */
  public int getOptions()
  {
    return options;
  }

  /**
   * Sets an option of this field.
   * 
   * @param option the option to set
   */
  public void addOption(int option)
  {
    // ORs in every bit of the argument. Adding NEEDSCHANGE (9) to options 4 gives 13, which also
    // makes hasOption(FIRSTLEVEL) true. Adding an option twice changes nothing.
    options = options | option;
  }

  /**
   * Removes an option of this field.
   * 
   * @param option the option to remove
   */
  public void removeOption(int option)
  {
    // Clears every bit of the argument, including bits shared with other options. Removing
    // NEEDSCHANGE from 13 leaves 4. Removing FIRSTLEVEL from options 9 leaves 8, so
    // hasOption(NEEDSCHANGE) is then false.
    options = options & (~option);
  }

  /**
   * Checks whether the option is set.
   * 
   * @param option the option to check
   * @return true, if the option is set, otherwise false
   */
  public boolean hasOption(int option)
  {
    // True only if all bits of the argument are set. Options 8 gives false for NEEDSCHANGE, and
    // options 9 gives true for FIRSTLEVEL. hasOption(0) is always true.
    return (options & option) == option;
  }

  @Override
  public String toString()
  {
    // Null fields print as the text null.
    return "field: " + field + "\nValue: " + value + "\nOptions: " + options + "\ndisplayName: " + display + "\ntypeId: " + typeId + "\nDisplayType: " + displayType
        + "\nimageURL: " + image + "\nnotAllowedValue: " + notAllowed + "\n";
  }
}

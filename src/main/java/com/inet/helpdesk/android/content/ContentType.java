package com.inet.helpdesk.android.content;

/**
 * List of content types that can be queried via HDContentProvider.
 */
public enum ContentType
{
    /**
     * CACHE and USERSINTICKET have no DBManager, so no table is created or cleared for them.
     */
    CACHE( null ),
    GROUPTREE( new TblGroupTree() ),
    USER( new TblUser() ),
    USERPERMISSIONINFO( new TblUserPermissionsInfo() ),
    FIELDINFORMATION( new TblFieldInformation() ),
    PRIORITY( new TblPriority() ),
    STATE( new TblState() ), 
    TICKETS( new TblTicket() ),
    TICKETGROUPS( new TblTicketGroup() ), // ticket linked to group(s)
    TICKETUSER( new TblTicketUser() ), // ticket linked to user(s)
    ATTACHMENTS( new TblAttachments() ),
    REASTEPS( new TblReastep() ),
    ACTIONS( new TblAction() ),
    EMAILUSERS( new TblEmailUser() ),
    DATATREE( new TblDataTree() ),
    REQUESTUSERS( new TblRequestUser() ),
    DRAFT( new TblDraft() ),
    USERSINTICKET( null );
    
    private DBManager handler;
    
    /**
     * HDContentProvider uses ordinal() as the URI match code and indexes values() with it.
     */
    ContentType( DBManager dbmanager )
    {
        this.handler = dbmanager;
    }
    
    /**
     * Each content type has it's own handler to create tables and perform other db-operations.
     * @return the responsible db manager for this content type
     */
    public DBManager getHandler()
    {
        return handler;
    }
}

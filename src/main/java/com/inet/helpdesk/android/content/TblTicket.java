/*
 * Caches tickets in one row per ticket id and writes them through a compiled SQLiteStatement.
 * getTicketStatement builds either an UPDATE keyed by ticket id or an INSERT OR REPLACE over the
 * same 22 columns in a fixed order, and executeStatement binds a Ticket's values to those
 * positions and runs it. Both calls must use the same update flag, since only the update form
 * takes a 23rd parameter and runs through execute instead of executeInsert.
 */
package com.inet.helpdesk.android.content;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.Html;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

import java.util.Date;

public class TblTicket  implements DBManager{

	public final static String TABLENAME        	= "tbltickets";
	public final static String ID         			= "ticketid";
	public final static String RESOURCEID         	= "resid";
	public static final String STATUS         		= "status";
	public final static String PRIO		 			= "prio";
	public final static String SUBJECT          	= "subject";
	public static final String OWNER 				= "owner";
	public static final String OWNER_USERNAME 		= "ownerusername";
	public static final String LASTEDITOR			= "lasteditor";
	public static final String PREVIEWTEXT     	 	= "previewtext";
	public static final String LASTTEXT		 		= "lasttext";
	public static final String LASTMODIFIED    		= "lastmodified";
	public static final String WORKFLOWID  			= "workflowid";
	public static final String VERSION				= "version";
	public static final String HTMLCONTENT			= "htmlcontent";
	public static final String ATTACHMENTS			= "attachments";
	public static final String TICKETFIELD1			= "ticketfield1";
	public static final String TICKETFIELD2			= "ticketfield2";
	public static final String TICKETFIELD3			= "ticketfield3";
	public static final String TICKETFIELD4			= "ticketfield4";
	public static final String TICKETFIELD5			= "ticketfield5";
	public static final String TICKETFIELD6			= "ticketfield6";
	public static final String TICKETFIELD7			= "ticketfield7";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// The ticket id is the primary key without autoincrement, so INSERT OR REPLACE overwrites
		// the row with the same id; lastmodified holds epoch milliseconds.
		db.execSQL("CREATE TABLE " + TABLENAME + " ( " +
		ID + " INTEGER NOT NULL PRIMARY KEY, " + // ticket id
		RESOURCEID + " INTEGER NOT NULL, " +
		STATUS + " INTEGER NOT NULL, " +
		PRIO + " INTEGER NOT NULL, " +
		SUBJECT + " TEXT NOT NULL, " +
		OWNER + " TEXT NOT NULL, " +
		LASTEDITOR + " TEXT, " +
		OWNER_USERNAME + " TEXT NOT NULL, " +
		PREVIEWTEXT + " TEXT NOT NULL, " +
		LASTTEXT + " TEXT NOT NULL, " +
		HTMLCONTENT + " INTEGER NOT NULL, " +
		LASTMODIFIED + " INTEGER NOT NULL, " +
		WORKFLOWID + " INTEGER NOT NULL, " +
		VERSION + " INTEGER NOT NULL, " +
		ATTACHMENTS + " INTEGER NOT NULL, " +
		TICKETFIELD1 + " TEXT, " +
		TICKETFIELD2 + " TEXT, " +
		TICKETFIELD3 + " TEXT, " +
		TICKETFIELD4 + " TEXT, " +
		TICKETFIELD5 + " TEXT, " +
		TICKETFIELD6 + " TEXT, " +
		TICKETFIELD7 + " TEXT" +
		");");
	}
	
	@Override
	public void clearCache(SQLiteDatabase db){
		db.execSQL("DELETE FROM " + TABLENAME);
	}
	
	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.TICKETS;
	}
	
	/**
	 * Only a positive workflow number changes the subject: master 42 with workflow 42 uses
	 * workflow_master, master 57 with workflow 42 uses workflow_slave with "42" and the subject,
	 * and zero or below returns it unchanged.
	 */
	public static String getTicketSubject( Context context, int masterTicketNumber, String subject,
	 int workflowNumber) {
		if ( workflowNumber > 0) {
			if ( workflowNumber == masterTicketNumber) {
				subject = context.getString(R.string.workflow_master, subject);
			}
			else {
				subject = context.getString(R.string.workflow_slave, String.valueOf(workflowNumber), subject);
			}
		}
		return subject;
	}
	
	/**
	 * The placeholder HTML for a text without content, in the locale chosen by the user.
	 */
	public static String getNoContentHtml( Context context ) {
		// Copying the configuration and setting the locale from HDRPCService.getDefaultLocale lets
		// the resource be looked up in that locale instead of the device's, without changing the
		// app's own configuration.
		Configuration localeConfig = new Configuration( context.getResources().getConfiguration() );
		localeConfig.setLocale( HDRPCService.getDefaultLocale() );
		return "<html></head><body style=\"color:#bbbbbb; width:95%; text-align:center;\"><i><small>" + context.createConfigurationContext( localeConfig ).getString(R.string.ticketdetails_nocontent) + "</small></i></body></html>";
	}

	public static SQLiteStatement getTicketStatement(SQLiteDatabase db, boolean update ) {
		
		// The order of this array fixes the parameter positions executeStatement binds to, so a
		// column added or moved here must be bound at the matching position there.
		final String[] statementColumns = {
		ID,/*1*/
		OWNER,
		LASTMODIFIED,
		PREVIEWTEXT,
		PRIO,
		STATUS,/*6*/
		SUBJECT,
		OWNER_USERNAME,
		RESOURCEID, /*9*/
		WORKFLOWID,
		VERSION,
		ATTACHMENTS,
		LASTTEXT,	/*13*/
		HTMLCONTENT,
		LASTEDITOR,
		TICKETFIELD1,	/* 16 */
		TICKETFIELD2,
		TICKETFIELD3,
		TICKETFIELD4,
		TICKETFIELD5,
		TICKETFIELD6,
		TICKETFIELD7
		};
		
		SQLiteStatement updateStatement = null;
		// Produces "UPDATE tbltickets SET ticketid=?, owner=?, ... WHERE ticketid=?;" after
		// cutting the last comma, so the WHERE id is parameter 23.
		if( update ) {
			String updateSt =  "UPDATE " + TABLENAME + " SET ";
			
			for ( String column : statementColumns ) {
				updateSt += " " + column + "=?, ";
			}
			updateSt = updateSt.substring(0,updateSt.lastIndexOf(",")) +
			" WHERE "+ TblTicket.ID + "=?;";
			updateStatement = db.compileStatement( updateSt );
		}
		else {
			String insertStatement = "";
			// Builds the column list and 22 matching "?" placeholders, each trimmed of its
			// trailing comma, for an INSERT OR REPLACE.
			for (String column : statementColumns) {
				insertStatement += column + ", ";
			}
			insertStatement = insertStatement.substring( 0 , insertStatement.lastIndexOf(","));
			
			// corresponding count of "?" 
			String valueCount = "";
			for (int i = 0; i < statementColumns.length ; i++) {
				valueCount += "?,";
			}
			valueCount = valueCount.substring( 0, valueCount.lastIndexOf(","));
			
			
			insertStatement = "INSERT OR REPLACE INTO " + TABLENAME +" ( "+ insertStatement + " ) ";
			insertStatement += "VALUES (" + valueCount + ");";
			updateStatement = db.compileStatement( insertStatement );
			
		}
		return updateStatement;
	}
	
	public static void executeStatement( SQLiteStatement statement,boolean update, Context context, Ticket ticket ) {
		
		// The owner supplies its display name and, through TblUser.getUserNameOrID, the
		// ownerusername value, which is the numeric user id as text when one exists.
		final User owner = ticket.getValue(Field.TICKETDATA_OWNER, User.class);
		final String owner_username = TblUser.getUserNameOrID(owner);
		int column = 1;
		final long ticketId = ticket.getId();
		
		// Positions 1 to 3 take id, owner display name and last modified milliseconds; position 4,
		// the preview, is bound after processing below.
		statement.bindLong(column++, ticketId);
		statement.bindString( column++,owner.getDisplayName());
		statement.bindLong( column++,ticket.getValue( Field.TICKETDATA_LASTMODIFIED, Date.class ).getTime());
		
		String lastTextEditor = ticket.getValue(Field.TICKETDATA_LASTTEXTEDITOR,String.class);
		String previewText = ticket.getValue(Field.TICKETDATA_PREVIEW,String.class);
		boolean htmlContent = ticket.isHtmlContent();
		if ( previewText == null ) previewText = "";
		
		// An empty or blank preview, or one containing "<body></body>", is replaced by the
		// placeholder HTML and then treated as HTML.
		if ( previewText.trim().length() == 0 || previewText.indexOf("<body></body>") != -1) {
			previewText = getNoContentHtml( context );
			
			htmlContent = true;
		}
		
		// the full text goes into LASTTEXT (13)
		statement.bindString( 13, previewText);
		// (?s) lets the lazy patterns span lines, so whole head, script and style blocks and every
		// img tag are dropped before HTML is converted to plain text.
		previewText = previewText.replaceAll( "(?s)<head.*?</head>|<script.*?</script>|<style.*?</style>|<img.*?>" , "");
		
		
//		 check for htmlText
		if (htmlContent) {
			previewText = Html.fromHtml(previewText).toString();
		}
		// Runs of whitespace collapse to one space; a text over 500 characters becomes 497 plus
		// "...", giving 500, before the editor prefix, which can make the stored preview longer.
		previewText = previewText.replace("\\r","").replace("\\n"," ").replaceAll("\\s+", " ").trim();
		if (previewText.length() > 500) previewText = previewText.substring(0, 497) + "...";
		if ( lastTextEditor != null && lastTextEditor.length() > 0 ) {
			previewText = lastTextEditor + ": " + previewText;
		}
		statement.bindString( column++, previewText);
		statement.bindLong( column++,ticket.getValue( Field.TICKETDATA_PRIORITYID,Integer.class ) );
		statement.bindLong( column++,ticket.getValue( Field.TICKETDATA_STATUSID,Integer.class ) );
		statement.bindString( column++,ticket.getValue(Field.TICKETDATA_SUBJECT,String.class) );
		statement.bindString( column++,owner_username);
		statement.bindLong( column++,ticket.getValue( Field.TICKETDATA_RESOURCEID,Integer.class ) );
		final Integer workflowTicketID =ticket.getValue( Field.TICKETDATA_WORKFLOWTICKETID,Integer.class ); 
		// A missing workflow ticket id is stored as 0, and a missing or false attachment flag as
		// 0.
		statement.bindLong( column++,workflowTicketID != null ? workflowTicketID : 0);
		statement.bindLong( column++,ticket.getVersion() );
		final Boolean hasAttachments = ticket.getValue(Field. TICKETDATA_HASATTACHMENTS,Boolean.class );
		statement.bindLong( column++,hasAttachments != null && hasAttachments ? 1 : 0);
		
		// LASTTEXT (13) is already bound above
		column++;
		statement.bindLong( column++,htmlContent ? 1 : 0);
			if ( lastTextEditor != null )
		statement.bindString( column++,lastTextEditor);
			else statement.bindNull(column++);
		
		// The seven ticket fields take positions 16 to 22.
		setTicketField(statement,ticket,Field.TICKETDATA_TICKETFIELD1,column++);
		setTicketField(statement,ticket,Field.TICKETDATA_TICKETFIELD2,column++);
		setTicketField(statement,ticket,Field.TICKETDATA_TICKETFIELD3,column++);
		setTicketField(statement,ticket,Field.TICKETDATA_TICKETFIELD4,column++);
		setTicketField(statement,ticket,Field.TICKETDATA_TICKETFIELD5,column++);
		setTicketField(statement,ticket,Field.TICKETDATA_TICKETFIELD6,column++);
		setTicketField(statement,ticket,Field.TICKETDATA_TICKETFIELD7,column++);
		
		// The update statement still needs the ticket id for its WHERE clause at position 23; the
		// insert form has no such parameter.
		if ( update ) {
			statement.bindLong( column++,ticket.getId() );
			statement.execute();
		}
		else {
			statement.executeInsert();
		}
	}

	/**
	 * Binds the field's string value, or SQL NULL when the ticket has none, since bindString does
	 * not accept null.
	 */
	private static void setTicketField( SQLiteStatement statement, Ticket ticket, Field field, int column ) {
		String fieldValue = ticket.getValue( field,String.class);
		
		if ( fieldValue != null ) {
			statement.bindString( column, fieldValue);
		}
		else {
			statement.bindNull(column);
		}
	}
}

/*
 * Lists every message kind exchanged with HDRPCService and, for request kinds, the MessageHandler
 * that serves them. A constant's ordinal travels in Message.what and in the arg1 of replies, and
 * HDRPCService looks it up through values()[what], so the order of the constants is part of the
 * protocol shared with clients. The first four kinds are replies and carry no handler.
 */
package com.inet.helpdesk.android.service;

import com.inet.helpdesk.android.service.handler.ClearCacheRequestHandler;
import com.inet.helpdesk.android.service.handler.ClearGrouptreeVersionRequestHandler;
import com.inet.helpdesk.android.service.handler.CreateOrEditTicketActionRequestHandler;
import com.inet.helpdesk.android.service.handler.CreateOrEditTicketRequestHandler;
import com.inet.helpdesk.android.service.handler.EscalateTicketRequestHandler;
import com.inet.helpdesk.android.service.handler.GroupTreeRequestHandler;
import com.inet.helpdesk.android.service.handler.InitRequestHandler;
import com.inet.helpdesk.android.service.handler.QueryEmailUsersRequestHandler;
import com.inet.helpdesk.android.service.handler.QueryRequestUsersRequestHandler;
import com.inet.helpdesk.android.service.handler.ReastepContentRequestHandler;
import com.inet.helpdesk.android.service.handler.SaveDraftRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketAnswerInformationRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketDetailsRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketDownloadAttachmentRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketEditInformationRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketListRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketListUpdateRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketLogoutRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketSendAnswerStepRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketSendAttachmentRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketSendEditStepRequestHandler;
import com.inet.helpdesk.android.service.handler.TicketSetUnreadRequestHandler;
import com.inet.helpdesk.android.service.handler.TreeDataRequestHandler;
import com.inet.helpdesk.android.service.handler.UserDataRequestHandler;

public enum MessageType {
	
	/**
	 * Reply-only kinds use the no-argument constructor and so return a null handler, which
	 * HDRPCService treats as nothing to run.
	 */
	ERROR,
	SUCCESS,

	CACHE_CLEARED,

	PROGRESS,
	
	/**
	 * Each handler instance is created once, when the enum loads, and is shared by all requests of
	 * its kind, possibly across several background tasks.
	 */
	RPC_INITREQUEST(new InitRequestHandler()),
	RPC_GROUPTREEREQUEST(new GroupTreeRequestHandler()),
	/**
	 * This is a separate GroupTreeRequestHandler instance under its own constant, so KILL_MAP can
	 * let a poll cancel only older polls while a full tree request cancels both.
	 */
	RPC_GROUPTREEPOLLREQUEST(new GroupTreeRequestHandler()),
	RPC_TICKETLISTREQUEST(new TicketListRequestHandler()),
	RPC_TICKETLISTUPDATEREQUEST(new TicketListUpdateRequestHandler()),
	RPC_TICKETDETAILSREQUEST(new TicketDetailsRequestHandler()),
	RPC_REASTEPCONTENTREQUEST(new ReastepContentRequestHandler()),
	RPC_LOGOUTFROMTICKET(new TicketLogoutRequestHandler()),
	RPC_TICKETSETUNREAD(new TicketSetUnreadRequestHandler()),
	RPC_TICKETEDITINFORMATION(new TicketEditInformationRequestHandler()),
	RPC_TICKETSENDEDITSTEP(new TicketSendEditStepRequestHandler()),
	RPC_TICKETANSWERINFORMATION(new TicketAnswerInformationRequestHandler()),
	RPC_TICKETSENDANSWERSTEP(new TicketSendAnswerStepRequestHandler()),
	RPC_QUERYEMAILUSERS(new QueryEmailUsersRequestHandler()),
	RPC_QUERYREQUESTUSERS(new QueryRequestUsersRequestHandler()),
	RPC_CLEARCACHE(new ClearCacheRequestHandler()),
	RPC_DATA_REQUEST(new TreeDataRequestHandler()),
	RPC_ESCALATE_TICKET(new EscalateTicketRequestHandler()),
	RPC_ADD_ATTACHMENT(new TicketSendAttachmentRequestHandler()),
	RPC_CREATE_OR_EDIT_REQUEST(new CreateOrEditTicketRequestHandler()),
	RPC_CREATE_OR_EDIT_ACTION_REQUEST(new CreateOrEditTicketActionRequestHandler()),
	RPC_SAVE_DRAFT(new SaveDraftRequestHandler()),
	RPC_USER_REQUEST(new UserDataRequestHandler()),
	RPC_DOWNLOADATTACHMENT(new TicketDownloadAttachmentRequestHandler()),

	/**
	 * Reordering or inserting constants shifts the ordinals of the constants after them. A new
	 * request kind also needs its own KILL_MAP entry in HDRPCService, or it cancels every running
	 * task.
	 */
	CLEAR_GROUPTREE_VERSIONS(new ClearGrouptreeVersionRequestHandler());
	
	private MessageHandler serviceHandler;
	
	private MessageType() {
		// no-op
	}
	
	private MessageType(MessageHandler serviceHandler) {
		this.serviceHandler = serviceHandler;
	}
	
	public MessageHandler getServiceHandler() {
		return this.serviceHandler;
	}
	
}

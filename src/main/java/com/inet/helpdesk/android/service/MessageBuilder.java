/*
 * Builds Messages whose what is the MessageType ordinal and whose arg1 is the what of the request
 * being answered, or -1 when none is given. Parameters go into a Bundle keyed by MessageParameter
 * name, which is created on the first addParameter, so a message without parameters has no data
 * set. getParameter returns null for a null message or bundle, and its cast to T is unchecked.
 */
package com.inet.helpdesk.android.service;

import android.os.Bundle;
import android.os.Message;

import java.io.Serializable;

public class MessageBuilder {
	
	private MessageType messageType;
	
	private int callingMessageWhat;
	
	private Bundle parameters;
	
	public MessageBuilder(MessageType messageType) {
		this(messageType, -1);
	}
	
	public MessageBuilder(MessageType messageType, int callingMessageWhat) {
		this.messageType = messageType;
		this.callingMessageWhat = callingMessageWhat;
	}
	
	public MessageBuilder addParameter(MessageParameter key, Serializable value) {
		if (this.parameters == null) {
			this.parameters = new Bundle(); 
		}
		this.parameters.putSerializable(key.name(), value);
		return this;
	}
	
	public Message create() {
		Message message = Message.obtain();
		message.what = this.messageType.ordinal();
		message.arg1 = this.callingMessageWhat;
		if (this.parameters != null) {
			message.setData(this.parameters);
		}
		return message;
	}
	
	public static <T>T getParameter(Message msg, MessageParameter parameter, Class<T> clazz) {
		if (msg == null)
			return null;
		
		Bundle bundle = msg.getData();
		if (bundle == null)
			return null;
		
		return (T) bundle.getSerializable(parameter.name());
	}
	
}

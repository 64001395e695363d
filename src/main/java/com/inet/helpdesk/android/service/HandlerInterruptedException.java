/*
 * Unchecked exception; HDRPCService ends a task throwing it without replying.
 */
package com.inet.helpdesk.android.service;

public class HandlerInterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}

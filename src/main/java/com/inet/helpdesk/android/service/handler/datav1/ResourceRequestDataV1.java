/*
 * Declares a request type that adds no fields to AbstractRequestData.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;

public class ResourceRequestDataV1 extends AbstractRequestData {

}

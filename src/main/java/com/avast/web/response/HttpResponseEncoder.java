/*
 * Contract for encoders: the input type they handle, and how they turn it into response bytes.
 */
package com.avast.web.response;

import com.avast.web.RequestWrapper;

import org.jboss.netty.buffer.ChannelBuffer;

public interface HttpResponseEncoder {
	
	Class<?> getSupportedType();
	
	ChannelBuffer encode(RequestWrapper request, Object input) throws Exception;
}

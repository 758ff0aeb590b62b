/*
 * Encodes a String result as the response body in UTF-8 and always marks it as text/html.
 */
package com.avast.web.response;

import com.avast.syringe.config.ConfigBean;
import com.avast.web.RequestWrapper;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

@ConfigBean
public class RawEncoder implements HttpResponseEncoder {
	
	@Override
	public Class<?> getSupportedType() {
		return String.class;
	}

	@Override
	public ChannelBuffer encode(RequestWrapper request, Object input) throws Exception {
		String content = (String) input;
		
		// Set unconditionally, replacing any content type already on the request.
		request.getAttributes().put("Response:Content-Type", "text/html");
		ChannelBuffer result = ChannelBuffers.wrappedBuffer(content.getBytes("UTF-8"));
		
		return result;
	}

}

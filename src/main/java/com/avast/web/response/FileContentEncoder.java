/*
 * Encodes a FileContent as a download. It puts a Content-Disposition attachment header with the
 * file name and the file's MIME type as Content-Type into the request attributes, then uses the
 * file bytes as the body.
 */
package com.avast.web.response;

import com.avast.syringe.config.ConfigBean;
import com.avast.web.RequestWrapper;
import com.avast.web.model.FileContent;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

@ConfigBean
public class FileContentEncoder implements HttpResponseEncoder {
	
	@Override
	public Class<?> getSupportedType() {
		return FileContent.class;
	}

	@Override
	public ChannelBuffer encode(RequestWrapper request, Object input) throws Exception {
		FileContent fileContent = (FileContent) input;
		
		// The file name is quoted, so spaces, semicolons and commas stay part of it.
		request.getAttributes().put("Response:Content-Disposition", "attachment; filename=\"" + fileContent.getFileName() + "\"");
		// Overwrites any content type set earlier for this request.
		request.getAttributes().put("Response:Content-Type", fileContent.getMimeType());
		// wrappedBuffer shares the byte array rather than copying it.
		ChannelBuffer result = ChannelBuffers.wrappedBuffer(fileContent.getData());
		
		return result;
	}

}

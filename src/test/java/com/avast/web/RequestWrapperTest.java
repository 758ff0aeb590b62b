/*
 * Checks RequestWrapper's form-body parser, its case-insensitive method lookup, and how it picks
 * request headers out of the attribute map.
 */
package com.avast.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class RequestWrapperTest {

    private static Map<String, List<String>> parse(String body) throws Exception {
        return RequestWrapper.getParsedParamsFromChannelBuffer(ChannelBuffers.copiedBuffer(body, StandardCharsets.UTF_8));
    }

    @Test
    public void parsesFormBodies() throws Exception {
        // a=b=c splits only at the first equals sign. e%26f is decoded after splitting, giving the
        // name e&f. flag, which has no equals sign, is dropped, and empty= gives one empty value.
        // Plus becomes a space, and the two percent escapes decode as UTF-8 into one letter.
        Map<String, List<String>> params = parse("a=b=c&e%26f=x%3Dy&flag&empty=&name=%C4%8Dau+ty");
        assertEquals(Arrays.asList("b=c"), params.get("a"));
        assertEquals(Arrays.asList("x=y"), params.get("e&f"));
        assertFalse(params.containsKey("flag"));
        assertEquals(Arrays.asList(""), params.get("empty"));
        assertEquals(Arrays.asList("čau ty"), params.get("name"));
        // A malformed escape fails the whole parse instead of being kept as text.
        assertThrows(RequestWrapper.PostBodyDecodingException.class, () -> parse("a=%zz"));
    }

    @Test
    public void readsMethodsAndRequestHeaders() {
        assertEquals(RequestWrapper.RequestMethod.POST, RequestWrapper.RequestMethod.resolveRequestMethod("post"));
        // An unknown name gives null rather than an exception.
        assertNull(RequestWrapper.RequestMethod.resolveRequestMethod("PUT"));

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("Request:Host", "localhost");
        attributes.put("Request:Count", 1);
        attributes.put("Response:Location", "/");
        // Only the String value under the Request: prefix is expected to become a header, with the
        // prefix removed. The Integer value and the Response: entry are skipped.
        Map<String, String> headers = RequestWrapper.extractHttpHeaders(attributes);
        assertEquals(1, headers.size());
        assertEquals("localhost", headers.get("Host"));
    }
}

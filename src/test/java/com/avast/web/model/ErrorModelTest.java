/*
 * Checks that an ErrorModel written to name-value pairs with toParams reads back through
 * fromParams. It covers how fromParams treats a gap in the numbered params, an unknown action and
 * a repeated name. It also checks that Redirect.error puts the model into the redirect URL.
 */
package com.avast.web.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.avast.cloud.Signal;
import com.avast.web.Redirect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class ErrorModelTest {

    /**
     * Pairs consecutive arguments as name and value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return pairs;
    }

    @Test
    public void roundTripsThroughParams() {
        ErrorModel model = new ErrorModel.Builder().setErrorKeySuffix("expired").setParams(new String[]{"a", "b"})
                .setAction(new ErrorModel.LinkAction("/home", "link.home")).createErrorModel();
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        model.toParams(pairs);

        ErrorModel read = new ErrorModel();
        // A fresh model is filled only from the pairs, so every field checked below must have
        // passed through toParams.
        read.fromParams(pairs);
        assertEquals("expired", read.getErrorKeySuffix());
        assertArrayEquals(new String[]{"a", "b"}, read.getParams());
        ErrorModel.LinkAction action = (ErrorModel.LinkAction) read.getAction();
        assertEquals("/home", action.getUrl());
        assertEquals("link.home", action.getDescriptionKey());
    }

    @Test
    public void readsParamsUpToTheFirstGapAndRejectsRepeatedNames() {
        ErrorModel read = new ErrorModel();
        // p0 is read but p1 is absent, so reading stops and p2 is ignored. The unknown action name
        // falls back to HOME.
        read.fromParams(pairs("p0", "x", "p2", "z", "action", "unknown"));
        assertArrayEquals(new String[]{"x"}, read.getParams());
        assertEquals(ErrorModel.ActionCode.HOME, read.getAction().getCode());
        // A name given twice throws instead of the last value winning.
        assertThrows(IllegalStateException.class, () -> read.fromParams(pairs("error", "a", "error", "b")));
    }

    @Test
    public void redirectCarriesTheModelInTheLocation() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The URL already carries error=old and x=1. The test expects x=1 kept, the old error
        // replaced by the model's values, and status 303.
        Signal signal = Redirect.error("/error?error=old&x=1", ErrorModel.ACCESS_DENIED, attributes);
        assertEquals(303, signal.getStatus());
        // Splitting on ? and & yields the path and then each name=value pair in order, so the
        // assertion also fixes the parameter order.
        List<String> query = Arrays.asList(((String) attributes.get("Response:Location")).split("[?&]"));
        assertEquals(Arrays.asList("/error", "x=1", "error=access_denied", "action=home"), query);
    }
}

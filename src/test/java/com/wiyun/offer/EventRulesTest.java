/*
 * Checks three rules of the event layer. ResponseParser turns a status and body into a result and
 * a failure flag. Request.getParam reads a flat key-value array. EventDispatcher delivers each
 * request in a set order. The parse cases need no network, but the dispatch case starts the
 * dispatcher's thread and waits through Host.await.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.Request;
import com.wiyun.offer.event.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    /**
     * Only action and status are set, so the body alone decides the parsed result.
     */
    private static Request parsed(int action, int status, String body) {
        Request request = new Request();
        request.action = action;
        request.statusCode = status;
        ResponseParser.handleResponse(body, request);
        return request;
    }

    @Test
    public void failedResponsesCarryAMessage() {
        // A 400 keeps the server's msg, and a 500 hides it behind text 0. A 502 with a non-JSON
        // body gives the body itself. A 200 that lacks the expected field or is not JSON fails
        // with text 0. A 200 with coins parses the count.
        assertEquals("Not enough coins", parsed(4, 400, "{\"msg\":\"Not enough coins\"}").result);
        assertEquals("Network error, please try again later", parsed(4, 500, "{\"msg\":\"Internal\"}").result);
        assertEquals("Bad Gateway", parsed(3, 502, "Bad Gateway").result);
        Request noMethod = parsed(6, 200, "{\"coins_label\":\"Gold\"}");
        assertTrue(noMethod.failed);
        assertEquals("Network error, please try again later", noMethod.result);
        assertEquals("Network error, please try again later", parsed(3, 200, "<html>").result);
        Request coins = parsed(3, 200, "{\"coins\":5}");
        assertFalse(coins.failed);
        assertEquals(5, coins.coins);
    }

    @Test
    public void getParamReadsKeyValuePairs() {
        Request request = new Request();
        assertNull(request.getParam("count"));
        // Read in pairs: the first count wins, and a trailing key with no value gives null.
        request.params = new String[] {"count", "3", "count", "4", "event"};
        assertEquals("3", request.getParam("count"));
        assertNull(request.getParam("event"));
    }

    @Test
    public void handlersComeFirstAndAnInactiveRequestGoesNoFurther() throws Exception {
        // Clearing the singleton gives this test a new dispatcher instead of one left over from
        // another test.
        Host.setStatic(EventDispatcher.class, "s_instance", null);
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        dispatcher.start();
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        dispatcher.addListener(request -> seen.add("older listener " + request.action));
        dispatcher.addListener(request -> {
            seen.add("newer listener " + request.action);
            // The newer listener stops action 2 by clearing active. The expected order shows the
            // handler first, then the newest listener.
            request.active = request.action != 2;
        });
        dispatcher.addHandler(request -> seen.add("handler " + request.action));

        Request first = new Request();
        first.action = 1;
        dispatcher.dispatch(first);
        Request second = new Request();
        second.action = 2;
        dispatcher.dispatch(second);

        // After five entries, the sleep gives a sixth delivery, which should not happen, time to
        // appear and break the equality.
        Host.await(() -> seen.size() >= 5);
        Thread.sleep(100);
        assertEquals("[handler 1, newer listener 1, older listener 1, handler 2, newer listener 2]", seen.toString());
    }
}

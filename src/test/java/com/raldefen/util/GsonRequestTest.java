/*
 * Feeds response bodies straight to GsonRequest.parseNetworkResponse, wrapped in NetworkResponse,
 * so no request is ever sent. The tests check that a JSONP wrapper and surrounding whitespace are
 * stripped before Gson parses. They also check that a Void type accepts any body, and that
 * malformed JSON comes back as a ParseError.
 */
package com.raldefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.raldefen.domain.ListItemResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GsonRequestTest {

    @Test
    public void parsesJsonWithOrWithoutTheJsonpWrapper() {
        String json = "{\"page\":{\"page_title\":\"BIM Library\",\"list\":[{\"text\":\"Acme\"}]}}";
        // The same JSON arrives plain, wrapped in JSON_CALLBACK(...);, and padded with whitespace,
        // and all three must parse alike.
        for (String body : new String[] {json, "JSON_CALLBACK(" + json + ");", " " + json + "\n"}) {
            Response<ListItemResponse> response = parse(ListItemResponse.class, body);
            assertTrue(body, response.isSuccess());
            assertEquals("BIM Library", response.result.getPage().getPageTitle());
            assertEquals("Acme", response.result.getPage().getListItems().get(0).getText());
        }
    }

    @Test
    public void voidTakesAnyBodyAndBrokenJsonIsAParseError() {
        // A Void request succeeds even on an empty body, with a null result.
        Response<Void> empty = parse(Void.class, "");
        assertTrue(empty.isSuccess());
        assertNull(empty.result);

        // Once the wrapper is stripped, the inner JSON is cut short. The failure must come back as
        // a ParseError in the Response rather than as a thrown exception.
        Response<ListItemResponse> broken = parse(ListItemResponse.class, "JSON_CALLBACK({\"page\":);");
        assertTrue(broken.error instanceof ParseError);
    }

    private static <T> Response<T> parse(Class<T> clazz, String body) {
        // The URL is never contacted, since only the parse step runs.
        GsonRequest<T> request = new GsonRequest<T>("http://127.0.0.1/", clazz, null, null, null);
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }
}

/*
 * Tests APIHandler's REST calls against a MockWebServer whose /api base URL, bearer token, timeout
 * and logging are passed to setupRestClient before each test. The local call helper appends a
 * Result as the last argument, invokes the named annotated method and waits for it to settle.
 * Tests cover JSON replies turned into maps and posted maps turned into JSON, reject codes for
 * HTTP errors, network errors, cancellation and a missing client or missing data, and one direct
 * DELETE through the HTTP client library without a body.
 */
package com.valvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsanor.onemobile.httpclientlib.HttpClient;
import com.dalsanor.onemobile.httpclientlib.IHttpResponseListener;
import com.dalsanor.onemobile.httpclientlib.data.HttpOptions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.onemobiledriver.TestHost;
import com.onemobiledriver.TestHost.Result;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIHandlerTest {
    /**
     * Started in setUp and shut down in tearDown; one test shuts it early to force a network
     * error.
     */
    private final MockWebServer server = new MockWebServer();
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        server.start();
        host = TestHost.start();
        WritableMap options = Arguments.createMap();
        options.putString("baseURL", server.url("/api").toString());
        options.putString("authorization", "Bearer abc");
        options.putInt("timeout", 5000);
        options.putBoolean("logging", true);
        // Reached by name through TestHost, as the bridge would call it.
        host.call(APIHandler.class, "setupRestClient", options);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Result call(String method, Object... args) throws Exception {
        Result result = new Result();
        // The promise goes last, matching the arity lookup in TestHost.call: get with a path and
        // options becomes three arguments.
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = result;
        host.call(APIHandler.class, method, all);
        // Waits up to 10 s; callers then read code or value.
        return result.await(10000);
    }

    @Test
    public void getAndPostResolveWithTheReply() throws Exception {
        // Replies go out in request order: this JSON answers the get, the array answers the post.
        server.enqueue(new MockResponse().setBody("{\"id\":7,\"trip\":{\"name\":\"A\"},\"ts\":1700000000000,\"tss\":[1700000000000]}"));
        server.enqueue(new MockResponse().setBody("[1,2]"));

        ReadableMap got = (ReadableMap) call("get", "/trips/7", Arguments.createMap()).value;
        assertEquals(7, got.getInt("id"));
        assertEquals("A", got.getMap("trip").getString("name"));
        // Large integers come back as doubles with no loss.
        assertEquals(1700000000000.0, got.getDouble("ts"), 0);
        assertEquals(1700000000000.0, got.getArray("tss").getDouble(0), 0);
        RecordedRequest get = server.takeRequest();
        assertEquals("GET /api/trips/7 HTTP/1.1", get.getRequestLine());
        assertEquals("Bearer abc", get.getHeader("Authorization"));

        WritableMap data = Arguments.createMap();
        data.putInt("n", 2);
        data.putString("s", "t");
        data.putDouble("ts", 1700000000000.0);
        WritableArray stamps = Arguments.createArray();
        stamps.pushDouble(1700000000000.0);
        data.putArray("tss", stamps);
        ReadableMap posted = (ReadableMap) call("post", "/events", data, Arguments.createMap()).value;
        // A reply that is not an object resolves as a map of status and raw text.
        assertEquals(200, posted.getInt("status"));
        assertEquals("[1,2]", posted.getString("data"));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        // Whole-number doubles are written without a decimal point, in arrays too, and keys keep
        // insertion order.
        assertEquals("{\"n\":2,\"s\":\"t\",\"ts\":1700000000000,\"tss\":[1700000000000]}", post.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));
        assertEquals("Bearer abc", post.getHeader("Authorization"));
    }

    @Test
    public void errorsRejectWithStatusOrNetworkError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"e\":1}"));
        Result notFound = call("delete", "/trips/9", Arguments.createMap());
        // The reject code is the HTTP status as a string.
        assertEquals("404", notFound.code);

        // doubly quoted messages, one with a colon and a comma, are mended before the status is read
        server.enqueue(new MockResponse().setResponseCode(422).setBody("{\"errorCode\":\"E1\",\"errors\":["
                + "{\"message\":\"\"Bad: a, b\"\",\"errors\":[]},{\"message\":\"\"Bad c\"\",\"errors\":[]}]}"));
        assertEquals("422", call("get", "/trips/9", Arguments.createMap()).code);

        server.shutdown();
        // With the server down the connection fails, giving code 102 and the message Network
        // Error.
        Result refused = call("get", "/trips/7", Arguments.createMap());
        assertEquals("102", refused.code);
        assertEquals("Network Error", refused.message);
    }

    @Test
    public void cancelRequestRejectsRequestsMadeWithTheToken() throws Exception {
        // NO_RESPONSE keeps the request open, so the cancel reaches it while it is still pending.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Result token = call("getCancelToken");
        Result held = new Result();
        host.call(APIHandler.class, "get", "/slow", Arguments.createMap(), held);
        // Waiting until the server holds the request makes sure the cancel comes while it is in
        // flight.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS) != null);

        assertTrue(call("cancelRequest", token.value).settled);

        held.await(5000);
        assertTrue(held.settled);
        // A cancelled request rejects with the same 102 code as a network failure.
        assertEquals("102", held.code);
    }

    @Test
    public void withoutAClientOrDataPromisesStillSettle() throws Exception {
        Result noData = call("post", "/events", null, Arguments.createMap());
        // Null data rejects with 100 before anything is sent.
        assertEquals("100", noData.code);

        // A new host has a new context whose APIHandler never saw setupRestClient: cancelRequest
        // still settles, get rejects with 100 and no request reaches the server.
        host = TestHost.start();
        assertTrue(call("cancelRequest", "token").settled);
        assertEquals("100", call("get", "/trips/7", Arguments.createMap()).code);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void libraryDeleteWithoutABodyIsSent() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Result result = new Result();
        // Called straight through the library with null body and options; the bodyless DELETE
        // still goes out and its response text resolves the Result.
        HttpClient.create(new HttpOptions.Builder().withBaseURL(server.url("/api").toString()).build())
                .delete("/trips/9", null, null, new IHttpResponseListener() {
                    @Override
                    public void onHttpResponse(String response) {
                        result.resolve(response);
                    }

                    @Override
                    public void onHttpFailed(String error) {
                        result.reject(error);
                    }
                }, null);
        assertEquals("{}", result.await(10000).value);
        assertEquals("DELETE /api/trips/9 HTTP/1.1", server.takeRequest().getRequestLine());
    }
}

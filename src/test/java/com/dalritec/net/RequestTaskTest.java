/*
 * Runs RequestTask subclasses against a local JDK HttpServer under Robolectric, checking what the
 * server received and what reached the callback. The handler stores the method, raw query,
 * Content-Type, Authorization and body of the last request in static fields. It replies with
 * status and answer, which reset sets to 200 and "{}" before each test and which tests may change
 * before sending. send and finish drive the main looper until the task reports FINISHED, so
 * assertions can read those fields right after.
 */
package com.dalritec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {
    static final String SERVER = "http://127.0.0.1:18731/";
    static HttpServer server;
    // What the test server answers, and what it received last.
    static int status;
    static String answer;
    static String method, query, body, contentType, authorization;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port must match SERVER and the literal URL in PostUser.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18731), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            // The raw query keeps the form encoding, so assertions see "tom+li". It is null when
            // the URL had no query.
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] bytes = answer.getBytes("UTF-8");
            // A 500 here makes the client fail to read the answer, which the failure test expects
            // to surface as a null result.
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }

    @Before
    public void reset() {
        status = 200;
        answer = "{}";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static List<Object> send(RequestTask task) {
        List<Object> results = new ArrayList<>();
        // Each callback delivery appends its result to the list, so a single null entry marks a
        // failed request.
        task.send(results::add);
        finish(task);
        return results;
    }

    // Runs the main looper until the task has finished.
    static void finish(RequestTask task) {
        // This runs at most 500 rounds, about five seconds: each idles the main looper to run
        // queued main-thread callbacks, then sleeps 10 ms. If the task never finishes the method
        // returns anyway, and the following assertions fail.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @RequestConfig(url = SERVER + "user")
    public static class GetUser extends RequestTask {
        @RequestParam
        public String name = "tom li";
        @RequestParam
        public int age = 3;

        @ResponseRoot
        public static class Response {
            public String name;
        }
    }

    /**
     * The lower-case type is expected to arrive at the server as POST.
     */
    @RequestConfig(url = "http://127.0.0.1:18731/user", type = "post")
    public static class PostUser extends RequestTask {
        @RequestParam
        public String name = "tom li";

        @ResponseRoot
        public static class Response {
            public String name;
        }
    }

    @Test
    public void sendGetsFieldsToServerAndAnswerAsResponseRoot() {
        answer = "{\"name\":\"tom\"}";
        List<Object> results = send(new GetUser());
        // Expects the fields in declaration order, the int sent as "3" and the space form-encoded.
        assertEquals("GET name=tom+li&age=3", method + " " + query);
        assertEquals("tom", ((GetUser.Response) results.get(0)).name);

        results = send(new PostUser());
        assertEquals("POST application/x-www-form-urlencoded name=tom+li", method + " " + contentType + " " + body);
        assertEquals("tom", ((PostUser.Response) results.get(0)).name);
    }

    @RequestConfig(url = SERVER + "json", type = "post", dataType = HttpRequest.DataType.TYPE2_JSON)
    public static class JsonUser extends GetUser {
        @RequestParam
        public String name = "tom li";
    }

    @Test
    public void jsonDataTypeSendsFieldsAsOneJsonObject() {
        send(new JsonUser());
        assertEquals("application/json {\"name\":\"tom li\"}", contentType + " " + body);
    }

    @RequestConfig(url = SERVER + "upload", type = "post")
    public static class Upload extends GetUser {
        @RequestParam
        public String files;
        @RequestParam
        public String note = "hi";
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileFieldSendsEachFileAsMultipartPart() throws Exception {
        Upload upload = new Upload();
        upload.files = "";
        for (String name : new String[]{"a", "b"}) {
            File file = folder.newFile(name + ".txt");
            Files.write(file.toPath(), name.toUpperCase().getBytes());
            upload.files += "file://" + file + ";";
        }
        send(upload);
        // The boundary changes with each request, so only its prefix is checked.
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        String part = "Content-Disposition: form-data; name=\"";
        assertTrue(body.contains(part + "note\"\r\n\r\nhi\r\n"));
        for (String name : new String[]{"a", "b"})
            assertTrue(body.contains(part + "files\"; filename=\"" + name
                    + ".txt\"\r\nContent-Type: application/octet-stream\r\n\r\n" + name.toUpperCase() + "\r\n"));
    }

    @RequestConfig(url = SERVER + "list")
    public static class ListUsers extends RequestTask {
        @ResponseRoot
        public static class Response {
            public List<GetUser.Response> users;
        }
    }

    @Test
    public void arrayAnswerFillsTheOneListField() {
        // A JSON array answer is expected to fill users, with each element becoming a
        // GetUser.Response.
        answer = "[{\"name\":\"a\"},{\"name\":\"b\"}]";
        ListUsers.Response response = (ListUsers.Response) send(new ListUsers()).get(0);
        assertEquals(2, response.users.size());
        assertEquals("b", response.users.get(1).name);
    }

    @RequestConfig(url = SERVER + "me")
    public static class Me extends GetUser {
        /**
         * A field named Authorization whose value is a JSON object. The expected header is "Bearer
         * x" and the expected query is null, so neither this field nor the inherited name and age
         * reach the URL.
         */
        @RequestParam
        public String Authorization = "{\"Authorization\":\"Bearer x\"}";
    }

    @Test
    public void authorizationFieldGoesAsHeader() {
        send(new Me());
        assertEquals("Bearer x null", authorization + " " + query);
    }

    static List<String> sendWithListener(RequestTask task, boolean cancel) {
        List<String> events = new ArrayList<>();
        task.sendWithListener(new TaskListener() {
            @Override
            public void onStart(RequestTask task) {
                events.add("start");
            }

            @Override
            public void onFinish(RequestTask task) {
                events.add("finish");
            }
        }, result -> events.add("result"));
        if (cancel)
            task.cancelRequest();
        finish(task);
        return events;
    }

    @Test
    public void listenerSeesStartThenResultThenFinish() {
        assertEquals(Arrays.asList("start", "result", "finish"), sendWithListener(new GetUser(), false));
    }

    @Test
    public void cancelledRequestCallsNeitherCallbackNorFinish() {
        // start is recorded even with the immediate cancel, while the result callback and onFinish
        // never run.
        assertEquals(Arrays.asList("start"), sendWithListener(new GetUser(), true));
    }

    @RequestConfig(url = SERVER + "fail")
    public static class Fail extends RequestTask {
        @RequestParam
        public String skipped;
        @RequestParam
        public String kept = "k";

        @ResponseRoot
        public static class Response {
            public String a, b;
        }
    }

    /**
     * The test expects nothing to answer on port 1, so this request fails and yields null.
     */
    @RequestConfig(url = "http://127.0.0.1:1/")
    public static class Unreachable extends GetUser {
    }

    @Test
    public void failuresGiveNullAndNullFieldsAreSkipped() {
        List<Object> failed = Arrays.asList((Object) null);
        status = 500;
        assertEquals(failed, send(new Fail()));
        // skipped is null and missing from the query, while kept is sent.
        assertEquals("kept=k", query);
        assertEquals(failed, send(new Unreachable()));
        // An array answer needs a ResponseRoot class with exactly one public field.
        status = 200;
        answer = "[1]";
        assertEquals(failed, send(new Fail()));
    }
}

/*
 * Builds and sends one HTTP request through HttpURLConnection and returns the whole answer as
 * UTF-8 text. Callers fill params, headers and files and set the data type, then call execute. For
 * GET the params become the query string. Any other method sends a body: multipart when a file was
 * added, a JSON object for TYPE2_JSON, and form-encoded otherwise. execute stores the connection
 * and the response stream in the package-visible fields so the closers can release them.
 */
package com.dalritec.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求
 * 参数、header、文件由 RequestTask 添加，execute 发送请求并返回响应内容
 */
public class HttpRequest {
    public enum DataType {
        TYPE1_FORM, TYPE2_JSON
    }

    public enum NetType {
        HTTP
    }

    private final String url;
    private final String type;
    private DataType dataType = DataType.TYPE1_FORM;
    /**
     * Insertion order fixes the order of the encoded pairs, so name then age gives
     * "name=tom+li&age=3". Adding a name again replaces its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<String[]> files = new ArrayList<String[]>();
    // Closed by ConnectionCloser and StreamCloser once the answer is read.
    Closeable connection;
    InputStream stream;

    public HttpRequest(String url, String type) {
        this.url = url;
        // Upper-casing with Locale.US turns a configured "post" into "POST" under any default
        // locale. execute compares this string against "GET" and hands it to setRequestMethod,
        // which rejects lower-case names.
        this.type = type.toUpperCase(Locale.US);
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addFile(String path, String fieldName) {
        files.add(new String[]{path, fieldName});
    }

    @Override
    public String toString() {
        return type + " " + url + " " + dataType + " params=" + params + " files=" + files.size();
    }

    // 发送请求，返回响应内容；请求失败时抛出异常
    public String execute() throws IOException {
        boolean get = type.equals("GET");
        String query = formBody();
        final HttpURLConnection conn = (HttpURLConnection) new URL(
                get && !query.isEmpty() ? url + (url.contains("?") ? "&" : "?") + query : url).openConnection();
        // This is set before the try so the finally block can disconnect even when setup or
        // writing throws.
        connection = new Closeable() {
            @Override
            public void close() {
                conn.disconnect();
            }
        };
        try {
            conn.setRequestMethod(type);
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
            if (!get) {
                // 有文件时为 multipart，否则按数据格式发送表单或 json
                String contentType = "application/x-www-form-urlencoded";
                byte[] data = query.getBytes("UTF-8");
                // Files take precedence: when any file was added, the data type is ignored and the
                // params become text parts.
                if (!files.isEmpty()) {
                    String boundary = "----" + System.currentTimeMillis();
                    contentType = "multipart/form-data; boundary=" + boundary;
                    data = multipartBody(boundary);
                } else if (dataType == DataType.TYPE2_JSON) {
                    contentType = "application/json";
                    data = new JSONObject(params).toString().getBytes("UTF-8");
                }
                // Output must be enabled and every header set before getOutputStream, which opens
                // the connection.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            // HttpURLConnection throws an IOException here for error statuses such as 500, so
            // execute returns only for successful answers.
            stream = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; )
                answer.write(buffer, 0, n);
            new StreamCloser(this).run();
            return answer.toString("UTF-8");
        } finally {
            new ConnectionCloser(this).run();
        }
    }

    // 每个参数一个文本 part，每个文件一个以字段名命名的文件 part
    private byte[] multipartBody(String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each part is "--boundary", CRLF, its headers, a blank line, the content and CRLF. The
        // closing "--boundary--" line ends the body.
        for (Map.Entry<String, String> param : params.entrySet())
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                    + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
        for (String[] file : files) {
            File f = new File(file[0]);
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[1] + "\"; filename=\""
                    + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // The whole file is read into memory. A missing or unreadable file throws and fails
            // execute before anything is sent.
            body.write(Files.readAllBytes(f.toPath()));
            body.write("\r\n".getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }

    private String formBody() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            // URLEncoder encodes a space as "+", so "tom li" becomes "tom+li". With no params the
            // result is an empty string.
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}

package com.dalritec.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 网络请求
 * 参数、header、文件由 RequestTask 添加，execute 发送请求并返回响应内容
 */
public class HttpRequest {
    public enum DataType {
        TYPE1_FORM
    }

    public enum NetType {
        HTTP
    }

    private final String url;
    private final String type;
    private DataType dataType = DataType.TYPE1_FORM;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<String[]> files = new ArrayList<String[]>();
    // Closed by ConnectionCloser and StreamCloser once the answer is read.
    Closeable connection;
    InputStream stream;

    public HttpRequest(String url, String type) {
        this.url = url;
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
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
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

    private String formBody() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}

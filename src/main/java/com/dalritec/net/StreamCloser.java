/*
 * Runnable that closes an HttpRequest's stream, printing any IOException's stack trace rather than
 * throwing it.
 */
package com.dalritec.net;

import java.io.IOException;

class StreamCloser implements Runnable {
    final HttpRequest request;

    StreamCloser(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        try {
            request.stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

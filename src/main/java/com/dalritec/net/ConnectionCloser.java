/*
 * Runnable that closes the connection held by an HttpRequest, printing any IOException's stack
 * trace instead of throwing it.
 */
package com.dalritec.net;

import java.io.IOException;

class ConnectionCloser implements Runnable {
    final HttpRequest request;

    ConnectionCloser(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        try {
            request.connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

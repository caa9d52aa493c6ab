package com.huawei.it.eip.ump.client.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A download's body stream that also holds its connection: closing the stream disconnects it.
 */
class ConnectionHolderInputStream extends FilterInputStream {
    private final HttpURLConnection connection;

    ConnectionHolderInputStream(InputStream in, HttpURLConnection connection) {
        super(in);
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            connection.disconnect();
        }
    }
}

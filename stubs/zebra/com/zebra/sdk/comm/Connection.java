// Stand-in for the Zebra SDK's Connection, which no registry serves: only the members
// that ZPLHelper and ZPLInterface call.
package com.zebra.sdk.comm;

import java.io.IOException;

public interface Connection {
    void open() throws IOException;

    void close() throws IOException;

    void write(byte[] data) throws IOException;

    boolean isConnected();
}

package com.dalrotor.host;

import java.util.ArrayList;
import java.util.List;

/**
 * TODO
 */
public final class StubServer {
    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() {
        // TODO
    }

    /** What the server received since the last call, one line each, oldest first. */
    public static synchronized List<String> takeReceived() {
        return new ArrayList<String>(); // TODO
    }
}

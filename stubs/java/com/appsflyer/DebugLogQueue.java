/* Stand-in for the AppsFlyer SDK (not the real one): its debug log, kept in memory. */
package com.appsflyer;

import java.util.ArrayList;
import java.util.List;

public class DebugLogQueue {
    private static final DebugLogQueue instance = new DebugLogQueue();
    private final List<String> messages = new ArrayList<>();

    public static DebugLogQueue getInstance() {
        return instance;
    }

    public synchronized void push(String message) {
        messages.add(message);
    }
}

package com.telrobex;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What reached the stand-in engine, read back from the log it reports to ("name(arguments)"). */
public class EngineCalls {
    public static List<String> all() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JniApp.TAG))
            if (item.msg.matches("\\w+\\(.*\\)"))
                calls.add(item.msg);
        return calls;
    }

    public static void clear() {
        ShadowLog.clear();
    }

    /** Waits for a call that another thread (the GL thread) makes. */
    public static boolean await(String call) throws InterruptedException {
        // Up to 100 polls, 50 ms apart: about five seconds before giving up.
        for (int tries = 0; tries < 100 && !all().contains(call); tries++)
            Thread.sleep(50);
        return all().contains(call);
    }
}

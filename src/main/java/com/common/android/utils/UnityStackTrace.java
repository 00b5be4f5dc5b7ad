/*
 * Turns a multi-line Unity stack trace into a list of frame maps, one regex match per line, in
 * input order.
 */
package com.common.android.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a Unity stack trace, one frame a line, such as
 * "Game.Player.Jump (System.Int32 h) (at Assets/Scripts/Player.cs:42)", "Game.Player:Jump()" or
 * "Game.Player.Jump () [0x00000] in Player.cs:42".
 */
public class UnityStackTrace {

    /**
     * Group 1 is the class and group 2 the method, which excludes dots and colons, so the lazy
     * class part ends at the last separator: "Game.Player.Jump" gives "Game.Player" and "Jump".
     * Groups 3 and 4 hold the "(at file:line)" form and groups 5 and 6 the "[0x..] in file:line"
     * form. A greedy file path splits at its last colon.
     */
    private static final Pattern FRAME = Pattern.compile(
            "^\\s*(\\S+?)[.:]([^.:\\s(]+)\\s*\\(.*?\\)"
                    + "(?:\\s*\\(at (.*):(\\d+)\\)|\\s*\\[0x[0-9a-fA-F]+\\] in (.*):(\\d+))?\\s*$");

    /**
     * One map per frame with "class", "method", "file" and "line"; a frame without a location
     * gets file "" and line "0". Lines that are no frame are skipped.
     */
    public static List<Map<String, String>> parseStackTraceString(String stackTrace) {
        List<Map<String, String>> frames = new ArrayList<>();
        if (TextUtils.isEmpty(stackTrace)) {
            return frames;
        }
        // \r?\n splits both LF and CRLF input.
        for (String line : stackTrace.split("\\r?\\n")) {
            Matcher m = FRAME.matcher(line);
            if (!m.matches()) {
                continue;
            }
            Map<String, String> frame = new HashMap<>();
            frame.put("class", m.group(1));
            frame.put("method", m.group(2));
            // Whichever location form matched supplies the file and line pair. If neither matched,
            // both are null and get the defaults below.
            boolean at = m.group(3) != null;
            String file = at ? m.group(3) : m.group(5);
            String lineNo = at ? m.group(4) : m.group(6);
            frame.put("file", file != null ? file : "");
            frame.put("line", lineNo != null ? lineNo : "0");
            frames.add(frame);
        }
        return frames;
    }
}

/*
 * Rebuilds messages from text that arrives in pieces: each call prepends the text held from the
 * previous call, holds back the tail from the last SVS, PSV, FSV, VER or ISS marker or last CRLF,
 * and splits the rest before each marker and at each CRLF. The held text lives in one static field
 * shared by all callers.
 */
package com.torbevan.boomsectioncontroller.wifi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ResponseSplitter {
	private static String pending = "";
    private static final Pattern FRAME_PATTERN = Pattern.compile("\\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S \\S\\S\\S\\S");

	public static List<String> splitMessages(String input) {
		List<String> out = new ArrayList<>();
		if (!pending.isEmpty()) {
			input = pending + input;
		}
		// suche nach letztem bekannten Start (SVS, PSV, FSV, VER, ISS) oder Zeilenende
		// ALLES danach => pending
		// ALLES davor => zerteilen

        int endIdx = input.lastIndexOf("SVS");
        int tmpIdx = input.lastIndexOf("PSV");
        if (tmpIdx > endIdx) {
            endIdx = tmpIdx;
        }
        tmpIdx = input.lastIndexOf("FSV");
        if (tmpIdx > endIdx) {
            endIdx = tmpIdx;
        }
        tmpIdx = input.lastIndexOf("VER");
        if (tmpIdx > endIdx) {
            endIdx = tmpIdx;
        }
        tmpIdx = input.lastIndexOf("ISS");
        if (tmpIdx > endIdx) {
            endIdx = tmpIdx;
        }
		tmpIdx = input.lastIndexOf("\r\n");
        if (tmpIdx > endIdx) {
            endIdx = tmpIdx;
        }

		if (endIdx == -1) {
			pending = input;
			return out;
		}
		// For held text "" and input "SVS a\r\nPSV b", endIdx is 7, so "PSV b" is held and ["SVS
		// a"] returned; input "SVS 12" alone gives endIdx 0, returns nothing and holds all of it.
		pending = input.substring(endIdx);

		input = input.substring(0, endIdx);
		String[] entries = input.split("(?=SVS|PSV|FSV|VER|ISS)|\r\n");
		for (String str: entries) {
			if (!str.isEmpty()) {
				out.add(str);
			}
		}

        return out;
	}
}

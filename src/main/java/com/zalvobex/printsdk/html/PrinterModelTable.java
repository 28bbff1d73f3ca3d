/*
 * Maps printer model names to the number of characters on one printed line.
 */
package com.zalvobex.printsdk.html;

import java.util.HashMap;

public class PrinterModelTable {

    static HashMap<String,Integer>CHARS_PER_LINE;

    static {
        CHARS_PER_LINE = new HashMap<>();
        CHARS_PER_LINE.put("CFP-535W", 109);
        CHARS_PER_LINE.put("CFP-535B", 109);
        CHARS_PER_LINE.put("CLQ-200", 53);
        CHARS_PER_LINE.put("MCP-330", 48);
        CHARS_PER_LINE.put("CLP-180", 68);
        CHARS_PER_LINE.put("MCP-360", 48);
        CHARS_PER_LINE.put("FP-630K+", 109);
        CHARS_PER_LINE.put("FP-630K", 109);
    }

    public static int getCharsPerLine(String model) {
        if(CHARS_PER_LINE.containsKey(model)) {
            return CHARS_PER_LINE.get(model);
        }
        // Matching is exact and case-sensitive; unknown or null names fall back to 53.
        return 53;
    }
}

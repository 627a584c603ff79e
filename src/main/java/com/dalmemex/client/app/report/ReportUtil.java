/*
 * Maps the numeric report-category codes 0 to 5 to ReportType constants through a lookup table
 * filled once when the enum is initialised.
 */
package com.dalmemex.client.app.report;

import java.util.HashMap;
import java.util.Map;

public class ReportUtil {
    public enum ReportType {
        porn(0), violence(1), abuse(2), spam(3), drug(4), other(5);
        private int code;
        private static Map<Integer, ReportType> codeMap = new HashMap<>();

        ReportType(int code) {
            this.code = code;
        }

        static {
            for (ReportType type : values()) {
                codeMap.put(type.code, type);
            }
        }

        /**
         * Returns null for an unknown code, for example valueOf(7). This overload sits beside the
         * built-in valueOf(String).
         */
        public static ReportType valueOf(int typeVal) {
            return codeMap.get(typeVal);
        }
    }
}

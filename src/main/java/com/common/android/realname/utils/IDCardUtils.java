/*
 * Static checks. IDCardValidate stops at the first step that fails, in this order: format, area
 * prefix, birth date in characters 7 to 14, then the check character. isTester lets debug sandbox
 * builds skip these checks.
 */
package com.common.android.realname.utils;

import com.common.android.utils.AppUtils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Local checks of the name and the 18-character resident ID before they go to the verification
 * service.
 */
public class IDCardUtils {

    // Province-level area codes: the first two digits of the ID.
    private static final String AREA_CODES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,"
            + "44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91,";
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    /**
     * Testers are only known in a debug build that verifies against the sandbox: there any name
     * and ID that are not empty skip the local checks.
     */
    public static boolean isTester(String name, String id) {
        return name != null && !name.isEmpty() && id != null && !id.isEmpty()
                && AppUtils.isDebug() && RealNameUtils.isSandboxForRealNameVerify();
    }

    /**
     * True for 17 digits and a digit or 'X', a known area, a real birth date (yyyyMMdd, not in
     * the future) and the ISO 7064 mod 11-2 check character.
     */
    public static boolean IDCardValidate(String id) throws ParseException {
        // Only an uppercase X is accepted as the last character, so a lowercase x fails here.
        if (id == null || !id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        if (!AREA_CODES.contains("," + id.substring(0, 2) + ",")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects an impossible day, such as the 31st of a 30-day month,
        // instead of rolling it into the next month.
        format.setLenient(false);
        // A date that does not exist is a malformed ID, not an error: parse with a position.
        Date birthday = format.parse(id.substring(6, 14), new ParsePosition(0));
        // A birth date later than the device clock fails too.
        if (birthday == null || birthday.after(new Date())) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // This is the weighted sum of the first 17 characters. The pattern check has already
            // made each of them a digit from 0 to 9.
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder sum % 11 indexes CHECK_CHARS: a remainder of 0 wants '1', 2 wants 'X', and
        // 10 wants '2'.
        return id.charAt(17) == CHECK_CHARS.charAt(sum % 11);
    }
}

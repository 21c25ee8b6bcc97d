/*
 * App-wide values: storage folder paths built from one root folder, page sizes, delays, a
 * separator with spaces around a bullet, and regular expressions used for input checks.
 */
package com.valvilio.android.customer.constants;

public interface Global {
    String FILE_DIR_ROOT = "HumainDiagnostics";
    String FILE_DIR_SUB_DOC = FILE_DIR_ROOT + "/" + "Documents";
    String FILE_DIR_SUB_MEDIA = FILE_DIR_ROOT + "/" + "Media";
    long DEFAULT_DELAY_IN_SERVER_CALL = 300;
    int MIN_OFFSET_SIZE = 5;
    String DOT = " \u2022 ";
    String APPOINTMENT_MEDIUM_WALKIN = "Walkin";

    String PATTERN_NUMBER_ONLY = "[0-9]+";
    String PATTERN_DIGIT_CASE = ".*[0-9].*";
    String PATTERN_UPPER_CASE = ".*[A-Z].*";
    String PATTERN_LOWER_CASE = ".*[a-z].*";
    /**
     * Matches exactly ten digits where the first is 6 to 9, so 9876543210 passes and 5876543210
     * fails.
     */
    String PATTERN_PHONE_NUMBER = "^[6-9]\\d{9}$";
    String PATTERN_SPECIAL_CHARACTER_CASE = ".*[!@#\\$%\\^&].*";
    /**
     * Requires at least eight characters with no whitespace, containing a digit, a lower-case
     * letter, an upper-case letter and one of @#$%^&+=, so Abcdef1@ passes.
     */
    String PATTERN_PASSWORD = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$";

    int PAGE_SIZE_FOR_TESTS_PACKAGES = 20;
    int PAGE_SIZE_FOR_MY_REPORTS = 40;
    String DEVICE_TYPE = "android";
    int DEVICE_TYPE_NUM = 1;
}

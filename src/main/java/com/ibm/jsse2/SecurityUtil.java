package com.ibm.jsse2;

final class SecurityUtil {

    private SecurityUtil() {
    }

    // FIPS mode is on when the system property com.ibm.jsse2.fips is "true"
    static boolean isFipsMode() {
        return Boolean.getBoolean("com.ibm.jsse2.fips");
    }
}

package com.ibm.jsse2;

// Debug output is on for an option that the system property javax.net.debug names, or for all
// options when it names "all"; its words are separated by commas or spaces.
public final class Debug {

    private Debug() {
    }

    // an instance for an option that is on, else null
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug");
        if (property == null) {
            return false;
        }
        for (String word : property.split("[,\\s]+")) {
            if (word.equals(option) || word.equals("all")) {
                return true;
            }
        }
        return false;
    }
}

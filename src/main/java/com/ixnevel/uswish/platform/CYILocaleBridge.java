package com.ixnevel.uswish.platform;

import java.util.Locale;

/** Reports locale information to the system. */
public class CYILocaleBridge {

    /** Returns an array whose first element is the current locale language, and whose second
     * element is the current locale country. */
    public static String[] getLocale() {
        Locale locale = Locale.getDefault();
        // The country is an empty string when the default locale has no region.
        return new String[]{locale.getLanguage(), locale.getCountry()};
    }

}

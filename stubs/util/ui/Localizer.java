// Stand-in for the EPG host program's utility API: texts; this stand-in has no translations.
package util.ui;

public class Localizer {
    public static Localizer getLocalizerFor(final Class<?> clazz) {
        return new Localizer();
    }

    /** the text of the key: here always its default */
    public String msg(final String key, final String defaultText) {
        return defaultText;
    }

    /** the host's own texts */
    public static String getLocalization(final String key) {
        return "i18n_standard".equals(key) ? "Standard" : "i18n_error".equals(key) ? "Error" : key;
    }
}

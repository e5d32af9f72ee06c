package client;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher's texts for the current locale. A key is looked up in the launcher's bundles
 * (i18n/launcher*.properties), then in the bundles of the registered game libraries
 * (i18n/messages*.properties inside their jars); a key found nowhere is returned as it is.
 */
public final class I18n {
    private static final String LAUNCHER_BUNDLE = "i18n.launcher";
    private static final String LIBRARY_BUNDLE = "i18n.messages";
    private static volatile Locale locale = Locale.TRADITIONAL_CHINESE;
    private static final List<ClassLoader> classLoaders = new CopyOnWriteArrayList<>();

    private I18n() {}

    public static String t(String key) {
        try {
            return ResourceBundle.getBundle(LAUNCHER_BUNDLE, locale, I18n.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            // not a launcher text: try the game libraries
        }
        for (ClassLoader loader : classLoaders) {
            try {
                return ResourceBundle.getBundle(LIBRARY_BUNDLE, locale, loader).getString(key);
            } catch (MissingResourceException e) {
                // not in this library
            }
        }
        return key;
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    public static void registerClassLoader(ClassLoader loader) {
        if (!classLoaders.contains(loader))
            classLoaders.add(loader);
    }

    public static void unregisterClassLoader(ClassLoader loader) {
        classLoaders.remove(loader);
        ResourceBundle.clearCache(loader);
    }
}

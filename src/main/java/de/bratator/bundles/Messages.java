/*
 * Looks up message texts in one static resource bundle, loaded for the default locale on first use
 * of the class and replaced by setLocale.
 */
package de.bratator.bundles;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.bratator.bundles.Messages"; //$NON-NLS-1$

	private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

	private Messages() {
	}

	public static void setLocale(Locale loc) {
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, loc);
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back framed, for example title becomes !title!.
			return '!' + key + '!';
		}
	}
}

/*
 * Looks up view texts, fetching the bundle for the current default locale anew on each call,
 * unlike Messages; a missing key returns as !key!.
 */
package de.bratator.bundles;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class View {
	private static final String BUNDLE_NAME = "de.bratator.bundles.View"; //$NON-NLS-1$

	private View() {
	}

	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault()).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}

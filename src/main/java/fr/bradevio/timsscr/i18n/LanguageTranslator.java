package fr.bradevio.timsscr.i18n;

import android.util.Log;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton use to provide appropriate translation in the current language
 */
public class LanguageTranslator extends Observable {

	/**
	 * package of file containing the available word in different language
	 */
	private static final String LANGUAGE_FILE = "fr.bradevio.timsscr.i18n.strings";
	/**
	 * Resource file used in this program
	 */
	private static ResourceBundle resourceBundle = null;
	/**
	 * Static and shared by every instance; null until the first LanguageTranslator is built, so
	 * getLocale() can return null before that.
	 */
	private static Locale currentLocale = null;
	/**
	 * Available languge for this program
	 */
	public static final String[] available = { "fr", "en", "es", "it", "ua",
			"ru" };

	private static LanguageTranslator single = null;

	/**
	 * Implement pattern Singleton
	 * @return the single LanguageTranslator Associated to this instance
	 */
	public static LanguageTranslator getInstance() {
		// Created on first call only; later calls return the same instance.
		if (single == null)
			single = new LanguageTranslator();
		return single;
	}

	/**
	 * Initialise the Resource file (on the basis of the system locale)
	 */
	public LanguageTranslator() {
		super();
		// Every constructor call overwrites the static locale and bundle, so building a new
		// instance resets the language to the system default.
		currentLocale = Locale.getDefault();
		resourceBundle = ResourceBundle.getBundle(LANGUAGE_FILE, currentLocale);
	}

	/**
	 * Allow to change the current language
	 * @param locale: new language set by the user
	 */
	public void setLocale(String locale) {

		
		// An unlisted code leaves currentLocale unchanged and reloads the bundle for it; a null
		// code throws NullPointerException. "ua" maps to language "uk" with country "UA".
		if (locale.equals("en")) {
			currentLocale = Locale.ENGLISH;
		
		} else if (locale.equals("it")) {
			currentLocale = Locale.ITALIAN;
		
		} else if (locale.equals("es")) {
			currentLocale = new Locale("es", "ES");
		
		} else if (locale.equals("ua")) {
			currentLocale = new Locale("uk", "UA");
			
		} else if (locale.equals("ru")) {
			currentLocale = new Locale("ru", "RU");
			
		} else if (locale.equals("fr")) {
			currentLocale = Locale.FRENCH;
			
		}

		resourceBundle = ResourceBundle.getBundle(LANGUAGE_FILE, currentLocale);
		
	}

	/**
	 * Return the translated string associated to the key received
	 * @param key: the string asked can be identified by this String
	 * @return	the appropriate string for this key, or the key surrounded by "**" if it is missing
	 */
	public static String getString(String key) {
		String toReturn;

		try {
			toReturn = resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			Log.e("I18N", "key "+ key + " doesn't have an available link");
			toReturn = "**"+key+"**";
		} catch (NullPointerException ex) {
			Log.e("I18N", "key "+ key + " generate a NullPointerException");
			toReturn = "**"+key+"**";
		}
		return toReturn;
	}

	/**
	 * Format a String which has parameters
	 * @param key: identified the String to use in the current language
	 * @param param: an array of String which will replace the "%s" characters
	 * @return the appropriate sentence
	 */
	public static String getString(String key, String... param) {
		String toReturn;
		try {
			toReturn = resourceBundle.getString(key);


			// Counts literal "%s" markers against the arguments; e.g. "Hello %s and %s" with one
			// argument returns "TranslationError 1 parameters whereas 2 needed on <key>".
			if (regexOccur(toReturn, Pattern.quote("%s")) != param.length) {
				System.out.println("erreur");
				toReturn = "TranslationError " + param.length
						+ " parameters whereas "
						+ regexOccur(toReturn, Pattern.quote("%s"))
						+ " needed on " + key;

			} else {

				for (int x = 0; x < param.length; x++) {
					// Markers are filled left to right. quoteReplacement keeps '$' and '\' in an
					// argument literal, but an argument that itself contains "%s" is hit by the
					// next replaceFirst.
					toReturn = toReturn.replaceFirst("%s", Matcher.quoteReplacement(param[x]));
				}
			}
		} catch (MissingResourceException e) {
			Log.e("I18N", "key "+ key + " doesn't have an available link");
			// Three asterisks here, two in the one-argument getString, so the two failure paths
			// can be told apart.
			toReturn = "***"+key+"***";
		} catch (NullPointerException ex) {
			Log.e("I18N", "key "+ key + " generate a NullPointerException");
			ex.printStackTrace();
			toReturn = "***"+key+"***";
		}catch (Exception ex) {
			Log.e("I18N", "key "+ key + " generate a Exception "+ex.getMessage());
			ex.printStackTrace();
			toReturn = "***"+key+"***";
		}

		return toReturn;
	}

	/**
	 * Used to facilitate regular expression use
	 * @param text
	 * @param regex
	 * @return the number of matches for this regular expression into the text received 
	 */
	public static final int regexOccur(String text, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		int occur = 0;

		while (matcher.find()) {
			occur++;
		}

		return occur;
	}

	/**
	 * Return the current locale (language used) for this application
	 * @return a Locale object which describes the current locale 
	 */
	public static Locale getLocale() {
		return currentLocale;
	}

}

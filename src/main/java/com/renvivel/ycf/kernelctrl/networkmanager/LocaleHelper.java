/*
 * Maps the JVM default locale to a three-letter language code using only the language and, for
 * Chinese and Portuguese, the country. Any language not matched falls back to "enu". getLocaleName
 * and getCurrentLocale instead return the raw Locale string.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

import java.util.Locale;

public class LocaleHelper {
  public static String getLanguageCode() {
    Locale locale = Locale.getDefault();
    final String language = locale.getLanguage();
    final String country = locale.getCountry();

    // Checks run in order and the first match wins, so a region-specific branch only matters
    // inside its own language.
    if (  language.equals( Locale.ENGLISH.getLanguage() ) ) {
      return "enu";
    } else if (  language.equals( Locale.CHINESE.getLanguage() ) ) {
      // Chinese yields "chs" only for the simplified-Chinese country (CN); TW, HK and every other
      // region, including an empty country, give "cht".
      if( country.equals(Locale.TRADITIONAL_CHINESE.getCountry()) ) {
        return "cht";
      } else if ( country.equals(Locale.SIMPLIFIED_CHINESE.getCountry()) ) {
        return "chs";
      } else {
        if ( country.equals ( "HK" ) ) {
          return "cht";
        } else {
          // Remaining Chinese variants map to cht
          return "cht";
        }
      }
    } else if (  language.equals( Locale.GERMAN.getLanguage() ) ) {
      return "deu";
    } else if ( language.equals("es") ) {
      return "esp";
    } else if ( language.equals( Locale.FRENCH.getLanguage() ) ) {
      return "fra";
    } else if ( language.equals( Locale.ITALIAN.getLanguage() ) ) {
      return "ita";
    } else if ( language.equals( Locale.JAPANESE.getLanguage() ) ) {
      return "jpn";
    } else if ( language.equals(Locale.KOREAN.getLanguage() ) ) {
      return "kor";
    } else if ( language.equals("pt") ) {
      // Only pt_BR yields "ptb"; Portuguese with any other country or none yields "ptg".
      if ( country.equals("BR") ) {
        return "ptb"; // Brazil
      } else {
        // Portugal
        return "ptg";
      }
    } else if ( language.equals("ru") ) {
      return "rus";
    } else if ( language.equals("pl") ) {
      return "plk";
    } else if ( language.equals("nl") ) {
      return "nld"; // Dutch
    } else if ( language.equals("tr") ) {
      return "trk"; // Turkish
    } else if  ( language.equals("th") ) {
      return "tha"; // Thai
    } else if ( language.equals("in") ) {
      return "ind"; // Indonesian
    } else if ( language.equals("ms") ) {
      return "msl"; // Malay
    } else {
      return "enu";
    }
  }

  /**
   * Returns Locale.toString, for example "en_US", or just "fr" when no country is set.
   */
  public static String getLocaleName() {
    return Locale.getDefault().toString();
  }

  public static String getCurrentLocale() {
    return getLocaleName();
  }
}

/*
 * Picks imperial or metric units from a locale or a stored setting, converts Fahrenheit to
 * Celsius, and looks up or formats currency. Each *Default method passes Locale.getDefault() to
 * its locale-taking counterpart.
 */
package net.valvarex.android.stylitics.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import net.valvarex.android.stylitics.StyliticsCommon;

/**
 * Classe para exibir unidades conforme preferencia Imperial ou Metrico e sistema.
 */
public class UnitLocale {

    public static enum Units {
        Imperial, Metric
    }

    /**
     * Null or any value other than "metric" in any case gives Imperial.
     */
    public static Units unitsFromString(String strUnits) {
        return "Metric".equalsIgnoreCase(strUnits) ? Units.Metric : Units.Imperial;
    }
    public static Units getUnitDefault(){
        Locale locale = Locale.getDefault();
        return getUnitFrom(locale);
    }

    /**
     * Only the country counts: US, LR and MM give Imperial, and every other country, including an
     * empty one, gives Metric.
     */
    public static Units getUnitFrom(Locale locale){
        String countryCode = locale.getCountry();
        if ("US".equals(countryCode)) { // USA uses imperial
            return Units.Imperial;
        }
        if ("LR".equals(countryCode)) { // Liberia uses imperial
            return Units.Imperial;
        }
        if ("MM".equals(countryCode)) { // Myanmar (Burma) uses imperial
            return Units.Imperial;
        }

        return Units.Metric;
    }

    /**
     * For example, 212 gives 180 / 1.8 = 100.
     */
    public static double farenheitToCelsius(double fTemp) {
        return (fTemp - 32) / 1.8;
    }

    public static Currency getCurrencyDefault(){
        Locale locale = Locale.getDefault();
        return getCurrencyFrom(locale);
    }

    /**
     * Throws IllegalArgumentException when the locale has no supported ISO 3166 country.
     */
    public static Currency getCurrencyFrom(Locale local){
        return Currency.getInstance(local);
    }
    public static NumberFormat getNumberFormatCurrencyDefault(){
        Locale locale = Locale.getDefault();
        return getNumberFormatCurrencyLocale(locale);
    }
    public static NumberFormat getNumberFormatCurrencyLocale(Locale locale){
        return NumberFormat.getCurrencyInstance(locale);
    }

    public static String formatCurrency(double value, Locale locale){
        // Prints two decimals and no currency symbol, with the locale setting the separator: 3.5
        // gives 3.50 for the US and 3,50 for Germany.
        DecimalFormat form = new DecimalFormat("#0.00", new DecimalFormatSymbols(locale) );
        return form.format(value);

    }
    public static String formatCurrency(double value){
        return formatCurrency(value, StyliticsCommon.DEFAULT_LOCALE);
    }
}

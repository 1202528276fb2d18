package app.text;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public class CurrencyFormat {

	/**
	 * Format a currency string for display, accounting for device locale, currency and number format.
	 * 
	 * @param	currencyValue	The raw value to be formatted.
	 * @param	currencySymbol	3-char code of the currency.  (e.g. "USD")
	 * @return	The formatted currency string.
	 */
	public static String formatCurrency(String currencyValue, String currencySymbol)
	{
		// Null inputs are treated as empty strings, so the method never returns null.
		if (currencyValue == null)
			currencyValue = "";
		if (currencySymbol == null)
			currencySymbol = "";
		
		String formatedString = currencyValue;
		// With no currency code, the raw value is returned unchanged.
		if (currencySymbol.length() != 0)
		{
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			Currency cur = null;
			try
			{
				// An unknown code throws here and leaves cur null. Then the raw code is prefixed,
				// e.g. "XYZ" and "12" give "XYZ12".
				cur = Currency.getInstance(currencySymbol);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			
			if (cur == null)
			{
				formatedString = currencySymbol + currencyValue;
			}
			else {
				try
				{
					// BigDecimal keeps the exact decimal digits. For example, "12.5" with "USD" in
					// a US locale formats as "$12.50".
					BigDecimal fCurrencyValue = new BigDecimal(currencyValue.trim());
					nf.setCurrency(cur);
					formatedString = nf.format(fCurrencyValue);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					// A non-numeric value falls back to the symbol plus the untouched text.
					formatedString = cur.getSymbol() + currencyValue;
				}
			}
			
			if (formatedString.length() != 0)
				return formatedString;
		}
		return currencyValue;
	}

}

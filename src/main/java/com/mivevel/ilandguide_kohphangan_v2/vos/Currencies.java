/*
 * Keeps a list of exchange rates read out of raw text. Each entry is parsed from a "<description>1
 * Thai Baht = RATE NAME</description>" fragment.
 */
package com.mivevel.ilandguide_kohphangan_v2.vos;

import java.io.Serializable;
import java.util.ArrayList;

public class Currencies extends ArrayList<Currencies.Currency> {
	private static final long serialVersionUID = 1L;

	public static class Currency implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public Double rate;
		public boolean highlight;

		public Currency(String name, Double rate) {
			this.name = name;
			this.rate = rate;
		}
	}

	/**
	 * Replaces the whole list. If a rate has no space after it, or has no closing tag, substring
	 * throws, and only the entries added before that point remain.
	 */
	public void listFromRawText(String raw) {
		clear();
		String startTag = "<description>1 Thai Baht = ";
		// Each search starts after the last tag found. Example: "1 Thai Baht = 1,234.5 Foo
		// Bar</description>" has its comma stripped to give rate 1234.5, and the name is "Foo
		// Bar", taken from the first space up to the closing tag.
		for (int i = raw.indexOf(startTag); i != -1; i = raw.indexOf(startTag, i)) {
			i = i + startTag.length();
			int rateEndTagIndex = raw.indexOf(" ", i);
			int countryEndTagIndex = raw.indexOf("</description>", rateEndTagIndex);
			add(new Currency(raw.substring(rateEndTagIndex + 1, countryEndTagIndex),
					Double.parseDouble(raw.substring(i, rateEndTagIndex).replace(",", ""))));
		}
	}
}

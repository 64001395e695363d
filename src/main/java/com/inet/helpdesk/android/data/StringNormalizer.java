/*
 * Lowercases a string and, on Gingerbread and later, strips accents and every other non-ASCII
 * character.
 */
package com.inet.helpdesk.android.data;

import android.os.Build;

import com.inet.helpdesk.android.service.HDRPCService;

import java.text.Normalizer;

public class StringNormalizer {
	
	/**
	 * lower cases the value and removes all non ASCII characters after decomposing it
	 * @param value
	 * @return
	 */
	public static String removeNonASCII(String value) {
		// Below Gingerbread only the case is folded and non-ASCII characters stay.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			String uppercaseValue = value.toUpperCase(HDRPCService.getDefaultLocale());
			return uppercaseValue.toLowerCase(HDRPCService.getDefaultLocale());
		} else {
			// NFD splits "é" into "e" plus a combining accent above 127, which the loop drops, so
			// "Café" becomes "cafe".
			String normalizedValue = Normalizer.normalize(value, Normalizer.Form.NFD);
			String strippedValue = normalizedValue.toUpperCase(HDRPCService.getDefaultLocale()).toLowerCase(HDRPCService.getDefaultLocale());

			StringBuilder sb = new StringBuilder(strippedValue.length());
			for (int i=0; i < strippedValue.length(); i++) {
				char c = strippedValue.charAt(i);
				if ((int) c < 128) {
					sb.append(Character.toLowerCase(c));
				}
			}

			return sb.toString();
		}
	}

}

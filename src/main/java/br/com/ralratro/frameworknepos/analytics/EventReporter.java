/*
 * Forwards analytics events to the listener held by the MBFrameworkNEPOS instance, and does
 * nothing when no listener is set.
 */
package br.com.ralratro.frameworknepos.analytics;

import android.content.Context;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;

public final class EventReporter {
	public static void reportEvent(Context context, String category,
			String action, String label, String value) {
		if (MBFrameworkNEPOS.getInstance(context).getAnalyticsListener() != null) {
			// The boolean argument is true when a masked card is stored for the current code.
			MBFrameworkNEPOS
					.getInstance(context)
					.getAnalyticsListener()
					.realizouEvento(
							category,
							action,
							label,
							!CardHelper
									.getMaskedCard(
											context,
											MBFrameworkNEPOS
													.getInstance(context)
													.getCodigoNEPOS())
									.isEmpty(),
							MBFrameworkNEPOS.getInstance(context)
									.getCodigoNEPOS(), value);
		}
	}

	/**
	 * Overloads pass null for an omitted label or value.
	 */
	public static void reportEvent(Context context, String category,
			String action, String label) {
		reportEvent(context, category, action, label, null);
	}

	public static void reportEvent(Context context, String category,
			String action) {
		reportEvent(context, category, action, null, null);
	}
}

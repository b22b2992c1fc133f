/*
 * Hands out increasing int codes from one process-wide atomic counter and keeps the counter in
 * default shared preferences under last_request_code. initRequestCode should run first so
 * numbering resumes from the saved value.
 */
package com.melroria.ticketslkcmapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger(0);
	private static int lastSavedCode = 0;


	public static int nextRequestCode() {
		return counter.incrementAndGet();
	}

	public static void initRequestCode(Context context) {
		if (counter.get() == 0) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pref != null) {
			int lastCode = pref.getInt("last_request_code", 0);
			if (lastCode != 0) {
				counter.set(lastCode);
			} else {
				// With nothing saved, seed from the low 32 bits of the clock; the int cast can
				// make this negative.
				int baseId = (int) (System.currentTimeMillis() & 0xffffffffL);
				counter.set(baseId);
				}
			}
		}
	}

	public static void saveRequestCode(Context context) {
		if (counter.get() != lastSavedCode) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (pref != null) {
				// initRequestCode reads a stored 0 as nothing saved, so 0 is bumped to 1 first.
				if (counter.get() == 0) {
				counter.incrementAndGet();
			}
				pref.edit().putInt("last_request_code", counter.get()).apply();
			lastSavedCode = counter.get();
		}
		}
	}
}

/*
 * Checks that RequestCodeGenerator seeds its counter from the clock when nothing is saved, then
 * hands out consecutive codes. It also checks that the last code is saved under
 * "last_request_code" in the default shared preferences, and that a later init resumes right after
 * it.
 */
package com.melroria.ticketslkcmapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestCodeGeneratorTest {

    @Test
    public void codesResumeFromTheSavedValueAfterARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The static counter is reached by reflection so the test can reset it to 0, which stands
        // for a freshly started process.
        Field field = RequestCodeGenerator.class.getDeclaredField("counter");
        field.setAccessible(true);
        AtomicInteger counter = (AtomicInteger) field.get(null);
        counter.set(0);

        long before = System.currentTimeMillis();
        RequestCodeGenerator.initRequestCode(context);
        int seed = counter.get();
        // The int casts keep the low 32 bits of the millisecond time, matching how the seed is
        // compared.
        assertTrue(seed >= (int) before && seed <= (int) System.currentTimeMillis());
        assertEquals(seed + 1, RequestCodeGenerator.nextRequestCode());
        int last = RequestCodeGenerator.nextRequestCode();
        RequestCodeGenerator.saveRequestCode(context);
        assertEquals(last, PreferenceManager.getDefaultSharedPreferences(context).getInt("last_request_code", 0));

        // After this reset, init finds the saved code, so the next code is last + 1 and not a new
        // clock value.
        counter.set(0);
        RequestCodeGenerator.initRequestCode(context);
        assertEquals(last + 1, RequestCodeGenerator.nextRequestCode());
    }
}

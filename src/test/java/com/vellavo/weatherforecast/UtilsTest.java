/*
 * Runs Utils.parseInfo under Robolectric on hand-built OpenWeatherMap-style JSON. REQUIRED carries
 * the fields every case needs, and each test adds or removes fields to check which value wins and
 * which defaults survive.
 */
package com.vellavo.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String REQUIRED = "\"dt\":1,\"main\":{\"temp\":300,\"temp_min\":299,\"temp_max\":301,"
            + "\"pressure\":1013.9,\"humidity\":50},\"wind\":{\"speed\":1,\"deg\":90},\"clouds\":{\"all\":0},\"sys\":{}";

    @Test
    public void parseInfoTakesRainBeforeSnowAndKeepsDefaultsForWhatIsMissing() throws JSONException {
        TempInfo both = Utils.parseInfo(new JSONObject("{" + REQUIRED
                + ",\"name\":\"Pune Sub-District\",\"rain\":{\"3h\":1.5},\"snow\":{\"3h\":2}}"));
        // When both are given, the rain amount 1.5 is written as rain-3h#1.50 and snow is dropped.
        // The name "Pune Sub-District" is expected as "Pune", and pressure 1013.9 as 1013, cut
        // rather than rounded. A missing sys.country, weather id and icon leave "---", 0 and "".
        assertEquals("rain-3h#1.50", both.rain);
        assertEquals("Pune", both.city);
        assertEquals(1013, both.pressure);
        assertEquals("---", both.country);
        assertEquals(0, both.cid);
        assertEquals("", both.icon);

        TempInfo snow = Utils.parseInfo(new JSONObject("{" + REQUIRED + ",\"snow\":{\"1h\":0.25}}"));
        assertEquals("snow-1h#0.25", snow.rain);
    }

    @Test
    public void parseInfoNeedsTheMainValues() {
        // Renaming the "main" key removes the temperatures, so parsing must fail with
        // JSONException rather than fall back to defaults.
        assertThrows(JSONException.class, () -> Utils.parseInfo(new JSONObject("{" + REQUIRED.replace("\"main\"", "\"other\"") + "}")));
    }
}

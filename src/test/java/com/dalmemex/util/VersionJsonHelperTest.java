package com.dalmemex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionJsonHelperTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertEquals(-1, new Version("2.0.9").compareToStr("2.0.10"));
        assertEquals(1, Version.compare("2.1", "2.0.12"));
        assertEquals(0, new Version("2.0").compareToStr("2.0.0"));
        assertEquals(new Version("2.0"), new Version("2.0.0"));
        assertEquals(-1, new Version("1.9.9-beta").compareToStr("2.0"));
        assertArrayEquals(new int[]{2, 1, 0}, Version.splitVersion("2.1"));
    }

    @Test
    public void jsonReadsGiveDefaultsForMissingValues() throws Exception {
        JSONObject json = JsonHelper.stringToJSONObject("{\"resp\":\"202\",\"url\":null,\"n\":[1,2],\"t\":12}");
        assertEquals(202, JsonHelper.getIntFromJson(json, "resp"));
        assertEquals("", JsonHelper.getStringFromJson(json, "url"));
        assertEquals("12", JsonHelper.getStringFromJson(json, "t"));
        assertEquals(0, JsonHelper.getLongFromJson(json, "missing"));
        assertArrayEquals(new int[]{1, 2}, JsonHelper.getIntArrayFromJson(json, "n"));
        assertArrayEquals(new int[0], JsonHelper.getIntArrayFromJson(json, "missing"));
        assertNull(JsonHelper.getJSONArrayFromJson(json, "t"));
        assertNull(JsonHelper.stringToJSONObject("not json"));
        assertEquals("", JsonHelper.getStringFromJson(null, "url"));
        assertEquals(0, JsonHelper.getIntFromJson(null, "resp"));
    }
}

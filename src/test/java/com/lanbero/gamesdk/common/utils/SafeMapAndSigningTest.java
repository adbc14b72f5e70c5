/*
 * Tests SafeMap.transformTo, which reads a key from a map and converts the value to the type of
 * the given default, and also tests Utils.signUrl. Numbers may come as Double or BigDecimal,
 * depending on which JSON library parsed them. They must still convert to Integer, Long, Double,
 * Boolean or String, and anything missing or unconvertible gives back the default.
 */
package com.lanbero.gamesdk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanbero.gamesdk.common.beans.UpdateInfoDate;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SafeMapAndSigningTest {

    @Test
    public void jsonNumbersConvertToTheDefaultsType() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("gson", 600.0);
        extra.put("fastjson", new BigDecimal("12.50"));
        extra.put("flag", 1.0);
        extra.put("text", "42");
        // 600.0 becomes Integer 600 because the default is an int, and the same value becomes Long
        // 600 for a long default.
        assertEquals(Integer.valueOf(600), SafeMap.transformTo(extra, "gson", 0));
        assertEquals(Long.valueOf(600), SafeMap.transformTo(extra, "gson", 0L));
        assertEquals(Double.valueOf(12.5), SafeMap.transformTo(extra, "fastjson", 0.0));
        // 1.0 converts to true when the default is a boolean.
        assertEquals(Boolean.TRUE, SafeMap.transformTo(extra, "flag", false));
        // A numeric string parses to the default's type, so "42" becomes 42.
        assertEquals(Integer.valueOf(42), SafeMap.transformTo(extra, "text", 0));
        // A whole double converts to a string without the trailing ".0".
        assertEquals("600", SafeMap.transformTo(extra, "gson", ""));
        // With a null default, the explicit class picks the target type.
        assertEquals("600", SafeMap.transformTo(extra, "gson", null, String.class));
    }

    @Test
    public void missingOrUnconvertibleValuesGiveTheDefault() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("word", "abc");
        extra.put("list", new java.util.ArrayList<>());
        assertEquals(Integer.valueOf(5), SafeMap.transformTo(extra, "missing", 5));
        // Text that doesn't parse gives back the default, and so do a list for a string default
        // and a null map.
        assertEquals(Integer.valueOf(5), SafeMap.transformTo(extra, "word", 5));
        assertEquals(Boolean.FALSE, SafeMap.transformTo(extra, "word", Boolean.FALSE));
        assertEquals("x", SafeMap.transformTo(extra, "list", "x"));
        assertEquals(Integer.valueOf(5), SafeMap.transformTo(null, "word", 5));
        assertNull(SafeMap.transformTo(extra, "missing", null, String.class));
    }

    @Test
    public void aMapConvertsToTheGivenClass() {
        Map<String, Object> info = new HashMap<>();
        info.put("title", "v2");
        info.put("upgradeMethod", 2.0);
        Map<String, Object> extra = new HashMap<>();
        extra.put("updateInfoDate", info);
        // A nested map converts to the bean class, with 2.0 becoming the int upgradeMethod 2.
        UpdateInfoDate date = SafeMap.transformTo(extra, "updateInfoDate", new UpdateInfoDate(), UpdateInfoDate.class);
        assertEquals("v2", date.getTitle());
        assertEquals(2, date.getUpgradeMethod());
    }

    @Test
    public void signedUrlsSignTheSortedParamsWithTheTimestamp() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("b", 2);
        params.put("a", "x");
        // The null value is skipped and the rest are signed in key order, so b=2, a=x become
        // a=x&b=2, and the timestamp is appended before hashing.
        params.put("skipped", null);
        String url = Utils.signUrl("/p", params);
        // Reads the timestamp back out of the url, 10 being the length of "timestamp=".
        String timestamp = url.substring(url.indexOf("timestamp=") + 10, url.indexOf("&sign="));
        assertEquals("/p?timestamp=" + timestamp + "&sign=" + Utils.stringToMd5("a=x&b=2&timestamp=" + timestamp), url);
    }
}

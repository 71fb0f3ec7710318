/*
 * JUnit tests for ConfUtils: date and range substitution in Configuration values, brace expansion,
 * values produced by shell commands, splitting strings into lists and maps, and the order used by
 * substitute. Three tests load XML resources found next to this class on the classpath. The range
 * test runs date substitution before range substitution, the same order substitute is expected to
 * use.
 */
package com.taobao.husky.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.hadoop.conf.Configuration;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class ConfUtilsTest {

    private static final Log LOG = LogFactory.getLog(ConfUtilsTest.class);

    @Test
    public void testSubstituteDates() throws IOException {
        Configuration conf = new Configuration();
        // getResource resolves the name relative to this class's package, so date.xml must sit in
        // the same package directory on the test classpath.
        conf.addResource(this.getClass().getResource("date.xml"));

        ConfUtils.substituteDates(conf);
        assertEquals(conf.get("name0"), "/path/to/input/20130325/file");
        assertEquals(conf.get("name1"), "/path/to/input/20130325/file");
        assertEquals(conf.get("name2"), "/path/to/input/20130325/file");
        assertEquals(conf.get("name3"), "/path/to/input/20130408/file");
        assertEquals(conf.get("name4"), "/path/to/input/20130401/file");
        assertEquals(conf.get("name5"), "/path/to/input/20130401/file");

        assertEquals(conf.get("name6"), "20130401");
        assertEquals(conf.get("name7"), "20130401");
        assertEquals(conf.get("name8"), "20130401");
        assertEquals(conf.get("name9"), "20130401");
        assertEquals(conf.get("name10"), "20130401");
        assertEquals(conf.get("name11"), "20130401");
        assertEquals(conf.get("name12"), "20130402");
    }

    /**
     * Sorting the comma-joined parts into a TreeSet lets the checks ignore the order of range
     * output; repeated parts collapse into one.
     */
    private Set<String> asSet(String string) {
        return new TreeSet<String>(Arrays.asList(string.split(",")));
    }

    @Test
    public void testSubstituteRanges() throws IOException {
        Configuration conf = new Configuration();
        conf.addResource(this.getClass().getResource("range.xml"));

        ConfUtils.substituteDates(conf);
        // Dates are resolved first because range expressions in range.xml may themselves hold date
        // placeholders.
        ConfUtils.substituteRanges(conf);
        Set<String> result = new TreeSet<String>(Arrays.asList(//
                "/path/to/input/20130404/file", //
                "/path/to/input/20130403/file", //
                "/path/to/input/20130402/file"));

        assertEquals(asSet(conf.get("name0")), result);
        assertEquals(asSet(conf.get("name1")), result);
        assertEquals(asSet(conf.get("name2")), result);
        assertEquals(asSet(conf.get("name3")), result);
        assertEquals(asSet(conf.get("name4")), result);
        assertEquals(asSet(conf.get("name5")), result);
        assertEquals(asSet(conf.get("name6")), result);
        assertEquals(asSet(conf.get("name7")), result);
        assertEquals(asSet(conf.get("name8")), result);
        assertEquals(asSet(conf.get("name9")), result);
        assertEquals(asSet(conf.get("name11")), result);

        // name10 holds two ranges, so every first-range path is paired with every second-range
        // path: 3 × 2 = 6 results.
        Set<String> result2 = new TreeSet<String>(Arrays.asList(//
                "/path/to/input/20130404/file/20130404/file", //
                "/path/to/input/20130404/file/20130403/file", //
                "/path/to/input/20130403/file/20130404/file", //
                "/path/to/input/20130403/file/20130403/file", //
                "/path/to/input/20130402/file/20130404/file", //
                "/path/to/input/20130402/file/20130403/file"));
        assertEquals(asSet(conf.get("name10")), result2);
    }

    @Test
    public void testExpandBrace() throws IOException {
        String expr = null;
        String ret = null;

        expr = "feature";
        ret = "feature";
        assertEquals(ConfUtils.expandBrace(expr), ret);

        expr = "feature.{1..3}";
        ret = "feature.1,feature.2,feature.3";
        assertEquals(ConfUtils.expandBrace(expr), ret);

        // Ranges are inclusive, and two braces give their product with the left brace varying
        // slowest: 3 × 2 = 6 names.
        expr = "feature.{1..3}.{1..2}";
        ret = "feature.1.1,feature.1.2,feature.2.1,feature.2.2,feature.3.1,feature.3.2";
        assertEquals(ConfUtils.expandBrace(expr), ret);
    }

    @Test
    public void testSubstituteCommands() throws IOException {
        Configuration conf = new Configuration();
        conf.addResource(this.getClass().getResource("command.xml"));
        ConfUtils.substituteCommands(conf);
        assertEquals(conf.get("echo"), "hello world");
        // The expected value is built from the current date in yyyyMMdd form when the assert runs.
        assertEquals(conf.get("date"), new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    @Test
    public void testAsList() throws IOException {
        String value = null;
        String pattern = null;
        List<String> result = new ArrayList<String>();

        value = "a b c";
        pattern = " ";
        result.clear();
        result.add("a");
        result.add("b");
        result.add("c");
        assertEquals(ConfUtils.asList(value, pattern), result);

        value = "a,b,c";
        pattern = ",";
        result.clear();
        result.add("a");
        result.add("b");
        result.add("c");
        assertEquals(ConfUtils.asList(value, pattern), result);

        value = "a,b c";
        pattern = ",";
        result.clear();
        result.add("a");
        result.add("b c");
        assertEquals(ConfUtils.asList(value, pattern), result);

        // Single or double quotes keep a spaced token whole, and the quotes are removed from the
        // result.
        value = "a 'b c'";
        pattern = " ";
        result.clear();
        result.add("a");
        result.add("b c");
        assertEquals(ConfUtils.asList(value, pattern), result);

        value = "a \"b c\"";
        pattern = " ";
        result.clear();
        result.add("a");
        result.add("b c");
        assertEquals(ConfUtils.asList(value, pattern), result);
    }

    @Test
    public void testAsMapPrefixListAndBraces() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "1");
        map.put("b", "x y");
        // Values are URL-decoded, so %20 becomes a space.
        assertEquals(map, ConfUtils.asMap("a=1;b=x%20y", ";", "="));
        // A missing separator, a second separator and an empty value must each throw a
        // RuntimeException whose message is "format error: " followed by the input.
        for (String bad : new String[] { "a=1;b", "a=b=c", "k=" }) {
            try {
                ConfUtils.asMap(bad, ";", "=");
                fail();
            } catch (RuntimeException e) {
                assertEquals("format error: " + bad, e.getMessage());
            }
        }
        // Each element is joined to the prefix with the separator between them.
        assertEquals(Arrays.asList("/p/a", "/p/b"),
                ConfUtils.prefixList(new ArrayList<String>(Arrays.asList("a", "b")), "/p", "/"));
        // A descending range still yields ascending output, and a brace without ".." stays
        // literal.
        assertEquals("f1x,f2x,f3x", ConfUtils.expandBrace("f{3..1}x"));
        assertEquals("v{2013}", ConfUtils.expandBrace("v{2013}"));
    }

    @Test
    public void testSubstituteOrder() {
        // variables come first, then dates, then ranges: each pass reads what the one before made
        Configuration conf = new Configuration(false);
        conf.set("day", "20130405");
        conf.set("prev", "@{day-1}");
        // The variable pass copies prev's text "@{day-1}" into in, the date pass turns it into
        // 20130404, and *2 yields two days counting back from it.
        conf.set("in", "/in/@[${prev}*2]/p");
        conf.set("in2", "/in/@[@{${day}-3}-${prev}]/p");
        // An unknown date name stays as written, while a known one in the same value is still
        // replaced.
        conf.set("unset", "@{none}/@{day}");
        ConfUtils.substitute(conf);
        assertEquals("@{none}/20130405", conf.get("unset"));
        assertEquals("20130404", conf.get("prev"));
        assertEquals("/in/20130404/p,/in/20130403/p", conf.get("in"));
        assertEquals("/in/20130404/p,/in/20130403/p", conf.get("in2"));
    }
}

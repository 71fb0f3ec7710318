/*
 * Rewrites Hadoop Configuration values in place by expanding markers: variables through
 * Configuration.get, @{date±days} day arithmetic on yyyyMMdd dates, @[a-b] and @[a*n] date ranges
 * into comma lists, and @(command) shell output, which runs only when substituteCommands is
 * called. substitute runs the passes in a fixed order, so date results are already stored when
 * ranges look up their bounds. Each expander recurses with a depth counter that starts at
 * MAX_SUBST and throws IllegalStateException at zero. One static Matcher per pattern, one Calendar
 * and one SimpleDateFormat are shared by every call. The class also builds lib-jar class loaders
 * and parses delimited lists and maps.
 */
package com.taobao.husky.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Shell;

public final class ConfUtils {
  private static final Log LOG = LogFactory.getLog(ConfUtils.class);
  /**
   * Caps recursion per value, and each expansion or each skipped date marker uses one level.
   */
  private static final int MAX_SUBST = 50;

  /**
   * Add the configured lib jars to <code>conf.getClassLoader</code>
   * and to the current thread's context class loader
   */
  public static void setClassLoader(Configuration conf) throws Exception {
    // Reads the jars that GenericOptionsParser recorded for -libjars, and nothing changes when
    // there are none.
    URL[] urls = GenericOptionsParser.getLibJars(conf);
    if (urls != null && urls.length > 0) {
      // Two separate loaders are made, each chained to the loader it replaces, so classes
      // reachable before stay reachable.
      conf.setClassLoader(new URLClassLoader(urls, conf.getClassLoader()));
      Thread.currentThread().setContextClassLoader(new URLClassLoader(
          urls, Thread.currentThread().getContextClassLoader()));
    }
  }

  /**
   * Substitute <code>conf</code> for variables, dates, ranges or probs
   */
  public static void substitute(Configuration conf) {
    substituteVars(conf);
    substituteDates(conf);
    // Ranges run after dates because a range bound that names a conf key is read through conf.get,
    // which then returns the date already rewritten.
    substituteRanges(conf);
    substituteProbs(conf);
  }

  /**
   * Substitute <code>conf</code> for variables, as expanded by {@link Configuration#get}
   */
  public static void substituteVars(Configuration conf) {
    for (Map.Entry<String, String> e : conf) {
      String key = e.getKey();
      // Writing back the value returned by get stores the expanded ${...} form in place of the raw
      // one.
      String value = conf.get(key);
      conf.set(key, value);
    }
  }

  /**
   * Substitute <code>conf</code> for dates
   */
  public static void substituteDates(Configuration conf) {
    for (Map.Entry<String, String> e : conf) {
      String key = e.getKey();
      String value = conf.get(key);
      value = substituteDate(conf, value);
      conf.set(key, value);
    }
  }

  /**
   * Substitute <code>conf</code> for ranges
   */
  public static void substituteRanges(Configuration conf) {
    List<String> values = null;
    for (Map.Entry<String, String> e : conf) {
      String key = e.getKey();
      // Each comma-separated piece is range-expanded on its own and the results are rejoined with
      // commas, e.g. "x,@[D*2]" becomes "x,D,D-1" for a yyyyMMdd date D.
      String[] vals = conf.get(key).split(",");
      String value = "";
      for (String v : vals) {
        if (!value.equals("")) {
          value += ",";
        }
        values = substituteRange(conf, v);
        value += StringUtils.join(values, ",");
      }
      conf.set(key, value);
    }
  }

  /**
   * Re-set each value of <code>conf</code> as returned by {@link Configuration#get}
   */
  public static void substituteProbs(Configuration conf) {
    for (Map.Entry<String, String> e : conf) {
      String key = e.getKey();
      String value = conf.get(key);
      conf.set(key, value);
    }
  }

  /**
   * Substitute <code>conf</code> for commands: each {@code @(command)} in a value is replaced by the
   * trimmed standard output of <code>/bin/sh -c command</code>; the command holds no ')'.
   */
  public static void substituteCommands(Configuration conf) {
    for (Map.Entry<String, String> e : conf) {
      String key = e.getKey();
      String value = conf.get(key);
      value = substituteCommand(value, MAX_SUBST);
      conf.set(key, value);
    }
  }

  /**
   * Substitute dates defined by {@link Configuration#get}
   */
  public static String substituteDate(Configuration conf, String str) {
    return substituteDate(conf, str, MAX_SUBST);
  }

  /**
   * Expand date ranges, looking up bounds in {@link Configuration#get}
   */
  public static List<String> substituteRange(Configuration conf, String str) {
    List<String> input = Arrays.asList(str);
    return substituteRange(conf, input, MAX_SUBST);
  }

  /**
   * Expand numeric braces
   */
  public static String expandBrace(String str) {
    return StringUtils.join(expandBrace(Arrays.asList(str), MAX_SUBST + 1), ",");
  }

  /**
   * get value from conf unless it starts with a digit
   */
  private static String conf(Configuration conf, String value) {
    // A digit-leading token is a literal, e.g. "3" stays "3", while "day" becomes conf.get("day"),
    // which may be null.
    if (value != null && !value.isEmpty() && !Character.isDigit(value.charAt(0))) {
      value = conf.get(value);
    }
    return value;
  }

  /**
   * The date and range code always sets this calendar's time before it adds days, so no state
   * carries over between uses.
   */
  private static Calendar cal = Calendar.getInstance();
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
  /**
   * Group 1 is the date token, group 3 the sign and group 4 the day count, and group 2 wraps the
   * optional sign-and-count part.
   */
  private static final Matcher dateMatcher = Pattern.compile(
      "\\@\\{([^\\}\\@ \\+-]+)(([\\+-])([^\\}\\@ \\+-]+))?\\}").matcher("");

  /**
   * Replaces {@code @{date}} or {@code @{date+days}} / {@code @{date-days}};
   * date and days may be conf keys.
   */
  private static String substituteDate(Configuration conf, String str, int subst) {
    if (subst <= 0) {
      throw new IllegalStateException("Subsitution depth too large");
    }
    Matcher matcher = dateMatcher;
    if (!matcher.reset(str).find()) {
      return str;
    }

    String key_date = null;
    String key_op = null;
    String key_offset = null;
    // groupCount counts the pattern's groups, which is always 4 here, so this branch runs and
    // groups 3 and 4 come back null when no +/- part was written.
    if (matcher.groupCount() == 1 || matcher.groupCount() == 4) {
      key_date = matcher.group(1);
      key_date = conf(conf, key_date);
      if (matcher.groupCount() == 4) {
        key_op = matcher.group(3);
        key_offset = matcher.group(4);
        key_offset = conf(conf, key_offset);
      }
    } else {
      throw new IllegalStateException("Invalid date expression: " + str);
    }

    String adjustment = null;
    if (key_offset != null) {
      try {
        // When the date does not parse, str comes back as it stands, so any later markers in it
        // stay unexpanded as well.
        cal.setTime(dateFormat.parse(key_date));
      } catch (Exception e) {
        // ignore error
        LOG.warn("error while parsing " + str, e);
        return str;
      }
      // A count that is not numeric throws NumberFormatException, which is not caught here, e.g.
      // @{day-2} with day set to a yyyyMMdd value gives the date two days earlier.
      int adjust = Integer.parseInt(key_offset);
      if (key_op.equals("-")) {
        adjust = -adjust;
      }
      cal.add(Calendar.DAY_OF_MONTH, adjust);
      adjustment = dateFormat.format(cal.getTime());
    } else if (key_date != null) {
      adjustment = key_date;
    } else {
      // An unset date key is left as written, and later expressions are still replaced.
      String head = str.substring(0, matcher.end());
      return head + substituteDate(conf, str.substring(matcher.end()), subst - 1);
    }

    String prev = str.substring(0, matcher.start());
    String post = str.substring(matcher.end());
    str = prev + adjustment + post;
    // The whole new string is scanned again from the start, so a replacement that itself holds a
    // date marker is expanded too.
    return substituteDate(conf, str, subst - 1);
  }

  private static final Matcher commandMatcher = Pattern.compile("\\@\\(([^\\)]+)\\)").matcher("");

  /**
   * Replaces {@code @(command)} by the command's output, left to right, so an output is not run
   * again.
   */
  private static String substituteCommand(String str, int subst) {
    if (subst <= 0) {
      throw new IllegalStateException("Subsitution depth too large");
    }
    Matcher matcher = commandMatcher;
    if (!matcher.reset(str).find()) {
      return str;
    }

    String output = null;
    try {
      // Any exception while running the command is caught, and str comes back unchanged with its
      // remaining markers.
      output = Shell.execCommand("/bin/sh", "-c", matcher.group(1)).trim();
    } catch (Exception e) {
      // ignore error
      LOG.warn("error while running " + str, e);
      return str;
    }

    String prev = str.substring(0, matcher.start());
    String post = str.substring(matcher.end());
    return prev + output + substituteCommand(post, subst - 1);
  }

  private static final Matcher rangeMatcher = Pattern.compile(
      "\\@\\[([^\\]\\@ ]+)([-\\*])([^\\]\\@ ]+)\\]").matcher("");

  /**
   * Expands {@code @[date1-date2]} or {@code @[date*days]} into one value per day,
   * counting down from the later date and leaving out the earlier one.
   */
  private static List<String> substituteRange(Configuration conf, List<String> input,
      int subst) {
    if (subst <= 0) {
      throw new IllegalStateException("Subsitution depth too large");
    }

    Matcher matcher = rangeMatcher;
    List<String> ret = new ArrayList<String>();
    for (String str : input) {
      // Each pass expands only the first range marker of each string, and further markers are
      // handled by the recursive call on the results.
      if (!matcher.reset(str).find()) {
        ret.add(str);
        continue;
      }

      String key_left = matcher.group(1);
      key_left = conf(conf, key_left);
      String key_op = matcher.group(2);
      String key_right = matcher.group(3);
      key_right = conf(conf, key_right);

      Date end = null;
      Date start = null;
      if (key_op.equals("-")) {
        try {
          end = dateFormat.parse(key_right);
          start = dateFormat.parse(key_left);
        } catch (ParseException e) {
          // ignore error
          LOG.warn("error while parsing " + str, e);
          // A parse error returns a list holding only this string, and the values collected in ret
          // for other inputs are not returned.
          return Arrays.asList(str);
        }
      } else if (key_op.equals("*")) {
        try {
          start = dateFormat.parse(key_left);
        } catch (ParseException e) {
          LOG.warn("error while parsing " + str, e);
          return Arrays.asList(str);
        }
        cal.setTime(start);
        // For "*", the right side is a day count subtracted from the left date, e.g. @[D*3] gives
        // D, D-1 and D-2.
        cal.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(key_right));
        end = cal.getTime();
      } else {
        throw new IllegalStateException("Unrecognized operator: " + key_op);
      }

      // Swapping makes end the later date so the loop below can walk down one day at a time, and
      // the earlier date is never emitted.
      if (end.before(start)) {
        Date tmp = end;
        end = start;
        start = tmp;
      }

      String prev = str.substring(0, matcher.start());
      String post = str.substring(matcher.end());

      cal.setTime(end);
      // Equal bounds give no values at all, so @[D-D] removes that string from the result.
      while (!end.equals(start)) {
        ret.add(prev + dateFormat.format(end) + post);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        end = cal.getTime();
      }
    }

    // Recursion stops once a pass changes nothing, i.e. no string holds a range marker any more.
    if (ret.equals(input)) {
      return ret;
    }
    return substituteRange(conf, ret, subst - 1);
  }

  private static final Matcher braceMatcher = Pattern.compile(
      "\\{(\\d+)\\.\\.(\\d+)\\}").matcher("");

  private static List<String> expandBrace(List<String> input, int subst) {
    if (subst <= 0) {
      throw new IllegalStateException("Subsitution depth too large");
    }

    Matcher matcher = braceMatcher;
    List<String> ret = new ArrayList<String>();
    for (String str : input) {
      if (!matcher.reset(str).find()) {
        ret.add(str);
        continue;
      }

      // Bounds too large for an int make parseInt throw NumberFormatException.
      int start = Integer.parseInt(matcher.group(1));
      int end = Integer.parseInt(matcher.group(2));
      if (start > end) {
        int tmp = start;
        start = end;
        end = tmp;
      }

      String prev = str.substring(0, matcher.start());
      String post = str.substring(matcher.end());
      // Both bounds are included and the values ascend, e.g. "a{3..1}" yields a1, a2, a3.
      while (start <= end) {
        ret.add(prev + (start++) + post);
      }
    }

    if (ret.equals(input)) {
      return ret;
    }
    return expandBrace(ret, subst - 1);
  }

  /**
   * Split on the delimiters, keeping quoted parts whole, and URL-decode each item
   */
  public static List<String> asList(String str, String delimiters) {
    if (str != null && !str.isEmpty()) {
      List<String> ret = new ArrayList<String>();
      // Each character of delimiters becomes a separator inside the character class, and quoted
      // parts keep their delimiters, e.g. asList("a,'b,c'", ",") gives [a, b,c]. URLDecoder also
      // turns '+' into a space.
      Pattern p = Pattern.compile("[^" + delimiters + "\"']+|\"([^\"]*)\"|'([^']*)'");
      Matcher m = p.matcher(str);
      while (m.find()) {
        if (m.group(1) != null) {
          ret.add(URLDecoder.decode(m.group(1)));
        } else if (m.group(2) != null) {
          ret.add(URLDecoder.decode(m.group(2)));
        } else {
          ret.add(URLDecoder.decode(m.group()));
        }
      }
      return ret;
    }
    return Collections.emptyList();
  }

  /**
   * Parse URL-encoded key/value pairs into a map
   */
  public static Map<String, String> asMap(String str,
      String entriesDelimiters, String keyValueDelimiter) {
    if (str != null && !str.isEmpty()) {
      Map<String, String> ret = new HashMap<String, String>();
      // Both delimiters are regular expressions, and each entry must split into exactly two parts,
      // e.g. "a=1;b=2" with ";" and "=" gives a→1 and b→2, while "a=" throws because split drops
      // the trailing empty part.
      String[] fields = str.split(entriesDelimiters);
      for (String f : fields) {
        String[] kv = f.split(keyValueDelimiter);
        if (kv.length != 2) {
          throw new RuntimeException("format error: " + str);
        }
        ret.put(URLDecoder.decode(kv[0]), URLDecoder.decode(kv[1]));
      }
      return ret;
    }
    return Collections.emptyMap();
  }

  /**
   * Prepend prefix and delimiter to every item, in place
   */
  public static List<String> prefixList(List<String> list, String prefix, String delimiter) {
    if (list != null) {
      for (int i = 0; i < list.size(); ++i) {
        // Uses set rather than add, so a fixed-size list such as asList's result works, and the
        // same list object is returned.
        list.set(i, prefix + delimiter + list.get(i));
      }
    }
    return list;
  }
}

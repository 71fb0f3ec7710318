/*
 * Static helpers for Hadoop jobs: expanding ${name} placeholders from system properties and a
 * Configuration, removing paths, creating empty marker files, and writing job counters to a text
 * file. Removal tries the filesystem trash first and falls back to a recursive delete. saveCounter
 * calls delete before create, so an earlier counters file is replaced rather than appended to.
 */
package com.taobao.husky.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.Trash;

/**
 * Common hadoop job utilities.
 *
 */
public final class HadoopUtils {
    private static final Log LOG = LogFactory.getLog(HadoopUtils.class);

    /**
     * Characters inside the braces may not be '}', '$' or a space, so in "${${x}}" only the inner
     * "${x}" matches and is resolved first.
     */
    private static Pattern varPat = Pattern.compile("\\$\\{[^\\}\\$ ]+\\}");

    private static int MAX_SUBST = 20;

    /**
     * Replaces one placeholder per round, the leftmost, with a system property before the conf
     * value, then rescans the new string so replacements can hold placeholders. For example, with
     * conf a=x${b} and b=y, "${a}" becomes "x${b}" and then "xy". The first name found in neither
     * source ends the loop, leaving it and every later placeholder as written.
     */
    public static String substituteVars(Configuration conf, String expr) {
        if (expr == null) {
            return null;
        }
        // One matcher is created and reset onto each new string instead of compiling per round.
        Matcher match = varPat.matcher("");
        String eval = expr;
        for (int s = 0; s < MAX_SUBST; s++) {
            match.reset(eval);
            if (!match.find()) {
                return eval;
            }
            String var = match.group();
            var = var.substring(2, var.length() - 1); // remove ${ .. }
            String val = null;
            try {
                val = System.getProperty(var);
            } catch (SecurityException se) {
                LOG.warn("Unexpected SecurityException in Configuration", se);
            }
            if (val == null) {
                val = conf.get(var);
            }
            if (val == null) {
                return eval; // return literal, no substitution found
            }
            // substitute
            eval = eval.substring(0, match.start()) + val + eval.substring(match.end());
        }
        // Reached only after twenty successful replacements, as when a value refers to itself,
        // such as a=${a}.
        throw new IllegalStateException("Variable substitution depth too large: " + MAX_SUBST + " "
                + expr);
    }

    /**
     * delete a path. Use trash if possible.
     */
    public static void delete(Path path, FileSystem fs) throws IOException {
        if (!fs.exists(path)) {
            return;
        }
        // When moveToTrash returns false the path is deleted recursively, and a failed delete is
        // raised as an IOException.
        Trash trash = new Trash(fs.getConf());
        if (trash.moveToTrash(path)) {
            return;
        }
        if (!fs.delete(path, true)) {
            throw new IOException("Delete failed: " + path);
        }
    }

    /**
     * delete the entries of a directory that match a path filter
     */
    public static void delete(Path dir, PathFilter filter, FileSystem fs) throws IOException {
        // Each matching entry goes through the single-path delete, so each one is also tried
        // against the trash first.
        FileStatus[] status = fs.listStatus(dir, filter);
        for (int i = 0; i < status.length; i++) {
            delete(status[i].getPath(), fs);
        }
    }

    /**
     * create a path if not exists. If existed, throw an exception when it has non-zero length or is
     * a dir.
     */
    public static void touchz(Path path, FileSystem fs) throws IOException {
        if (fs.exists(path)) {
            FileStatus st = fs.getFileStatus(path);
            if (st.isDir()) {
                throw new IOException(path.toString() + " is a directory");
            }
            if (st.getLen() != 0) {
                throw new IOException(path.toString() + " must be a zero-length file");
            }
        }
        // Reached for a missing path or an existing zero-length file; create and immediate close
        // leave an empty file.
        fs.create(path).close();
    }

    /**
     * Writes each group name on its own line followed by name=value lines, encoded as UTF-8; the
     * log shows display names instead.
     */
    public static void saveCounter(Counters counters, Path counterPath, FileSystem fs)
            throws IOException {
        // dump counters
        delete(counterPath, fs);
        OutputStream os = fs.create(counterPath);
        try {
            for (CounterGroup group : counters) {
                String groupName = group.getName() + "\n";
                os.write(groupName.getBytes("UTF-8"));
                LOG.info(group.getName());
                for (Counter counter : group) {
                    String counterKeyVal = counter.getName() + "=" + counter.getValue() + "\n";
                    os.write(counterKeyVal.getBytes("UTF-8"));

                    LOG.info("     " + counter.getDisplayName() + '=' + counter.getValue());
                }
            }
        } finally {
            // Closing in finally releases the stream even when a write fails part way.
            os.close();
        }
    }
}

/*
 * Exercises the HadoopUtils file helpers on the local file system under a temporary folder. The
 * cases cover deleting with and without a name filter, and touchz on new, empty, directory and
 * non-empty paths. They also cover writing counters to a text file and expanding ${...} variables.
 */
package com.taobao.husky.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.Counters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HadoopUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testDelete() throws Exception {
        // fs.trash.interval is 0 by default, so the trash refuses and a plain delete follows
        FileSystem fs = FileSystem.get(new Configuration());
        Path dir = new Path(tmp.getRoot().getPath());
        fs.mkdirs(new Path(dir, "x/y"));
        for (String name : new String[] { "a.txt", "b.log", "c.txt" }) {
            fs.create(new Path(dir, name)).close();
        }
        // Removes x with the y folder inside it; deleting a path that does not exist then raises
        // nothing.
        HadoopUtils.delete(new Path(dir, "x"), fs);
        HadoopUtils.delete(new Path(dir, "none"), fs);
        // The filter picks which children of dir go, so a.txt and c.txt are deleted and b.log
        // stays.
        HadoopUtils.delete(dir, new PathFilter() {
            public boolean accept(Path path) {
                return path.getName().endsWith(".txt");
            }
        }, fs);
        assertEquals(1, fs.listStatus(dir).length);
        assertTrue(fs.exists(new Path(dir, "b.log")));
        // Trash would keep the path under .Trash/Current in the home folder, so its absence shows
        // the files went for good.
        assertFalse(fs.exists(new Path(System.getProperty("user.home"), ".Trash/Current" + dir)));
    }

    @Test
    public void testTouchzAndSaveCounter() throws Exception {
        FileSystem fs = FileSystem.get(new Configuration());
        Path file = new Path(tmp.getRoot().getPath(), "f");
        HadoopUtils.touchz(file, fs);
        // A second touchz on an existing empty file is allowed and leaves it at length 0.
        HadoopUtils.touchz(file, fs);
        assertEquals(0, fs.getFileStatus(file).getLen());
        try {
            // The parent is the temporary folder itself.
            HadoopUtils.touchz(file.getParent(), fs);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().endsWith(" is a directory"));
        }

        Counters counters = new Counters();
        counters.findCounter("G1", "a").increment(3);
        counters.findCounter("G1", "b").increment(5);
        counters.findCounter("G2", "c").increment(7);
        HadoopUtils.saveCounter(counters, file, fs);
        // Each group name on a line of its own, followed by one name=value line per counter.
        assertEquals("G1\na=3\nb=5\nG2\nc=7\n",
                new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("f")), "UTF-8"));
        try {
            // saveCounter filled the file, so touchz now refuses it.
            HadoopUtils.touchz(file, fs);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().endsWith(" must be a zero-length file"));
        }
    }

    @Test
    public void testSubstituteVars() {
        Configuration conf = new Configuration(false);
        // v1 refers to v2, so ${v1} must be expanded again to give xy.
        conf.set("v1", "x${v2}");
        conf.set("v2", "y");
        System.setProperty("husky.test.v3", "sys");
        // variables resolve from system properties, then the conf; an unknown one is left as it is
        assertEquals("a/xy/sys/${none}",
                HadoopUtils.substituteVars(conf, "a/${v1}/${husky.test.v3}/${none}"));
    }
}

/*
 * Runs waitflow through JobFactory and a JobControl driven on the test thread, and swaps the wait
 * node's job type through wait.factory. It checks that after runs only once wait has succeeded.
 * Each conf call makes a new folder and sets the deadline the given number of seconds from now.
 * later delivers a flag or status file two seconds on through a rename, so a poller never sees a
 * partly written file. The cases cover bad settings, a done flag given as a path or a file URI,
 * replies from a local StatusServer, and an expired deadline.
 */
package com.taobao.husky.flow.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.flow.JobControl;
import com.taobao.husky.flow.JobFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import skynet.StatusServer;

/**
 * Flow waitflow: node wait (job type from wait.factory) and node after, which touches ran.
 */
public class WaitJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    private Configuration conf(Class<?> factory, int seconds) throws IOException {
        // A new folder for each call keeps the tag files of one case out of the next.
        dir = tmp.newFolder();
        Configuration conf = new Configuration();
        conf.set("test.dir", dir.getPath());
        conf.set("wait.factory", factory.getName());
        // The deadline is a time of day in HHmmss form; for example, 60 seconds after 10:15:30
        // gives 101630.
        conf.set("husky.flow.onim.deadline",
            new SimpleDateFormat("HHmmss").format(new Date(System.currentTimeMillis() + seconds * 1000L)));
        return conf;
    }

    /** @return the states of after and wait, as the flow ends */
    private String run(Configuration conf) throws Exception {
        List<ControlledJob> jobs = JobFactory.create(conf, "com.taobao.husky.flow.lib.waitflow");
        JobControl control = new JobControl("t");
        control.addJobList(jobs);
        // run is called directly and returns once allFinished is true, so the states read next are
        // final.
        control.run();
        return jobs.get(0).getJobState() + " " + jobs.get(1).getJobState();
    }

    /** Writes text to file two seconds on, in one step. */
    private static void later(File file, String text) {
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                File part = new File(file.getPath() + ".part");
                Files.write(part.toPath(), text.getBytes());
                // With ATOMIC_MOVE the file appears whole. Writing it in place could let a poller
                // read it while it is still empty.
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    private void assertRanAfter(File file) {
        assertTrue(new File(dir, "wait.done").exists());
        // ran must be no older than the awaited file, which shows after ran only once that file
        // existed.
        assertTrue(file.exists() && new File(dir, "ran").lastModified() >= file.lastModified());
    }

    @Test
    public void testUriTest() throws Exception {
        // Each bad case, whether an empty deadline, an empty flag or a deadline not in HHmmss
        // form, must make the run throw IOException.
        for (String[] bad : new String[][] { { "husky.flow.onim.deadline", "" },
            { "husky.flow.fmim.done.flag", "" }, { "husky.flow.onim.deadline", "12:00" } }) {
            Configuration conf = conf(UriTestJobFactory.class, 60);
            // A valid flag is set first, so only the setting under test is bad; the second case
            // then overwrites it with an empty value.
            conf.set("husky.flow.fmim.done.flag", "/x");
            conf.set(bad[0], bad[1]);
            try {
                run(conf);
                fail(bad[0] + "=" + bad[1]);
            } catch (IOException e) {
            }
        }

        Configuration conf = conf(UriTestJobFactory.class, 60);
        File flag = new File(dir, "flag");
        conf.set("husky.flow.fmim.done.flag", "file://" + flag);
        later(flag, "");
        assertEquals("SUCCESS SUCCESS", run(conf));
        assertRanAfter(flag);

        conf = conf(UriTestJobFactory.class, 60);
        // The flag already exists before the run, and it is given as a plain path rather than a
        // file URI.
        assertTrue(new File(dir, "flag").createNewFile());
        conf.set("husky.flow.fmim.done.flag", dir + "/flag");
        assertEquals("SUCCESS SUCCESS", run(conf));

        // The flag path is set but the file is never created, and the deadline is 3 seconds: wait
        // fails, after ends DEPENDENT_FAILED, and ran is never touched.
        conf = conf(UriTestJobFactory.class, 3);
        conf.set("husky.flow.fmim.done.flag", dir + "/flag");
        assertEquals("DEPENDENT_FAILED FAILED", run(conf));
        assertTrue(new File(dir, "wait.fail").exists());
        assertFalse(new File(dir, "wait.busy").exists());
        assertFalse(new File(dir, "ran").exists());
    }

    @Test
    public void testSkynet() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back. The server is given
        // the temp root, where the status files are written.
        StatusServer server = new StatusServer(0, tmp.getRoot());
        try {
            Configuration conf = conf(SkynetJobFactory.class, 60);
            conf.set("husky.flow.snim.url.prefix", "http://127.0.0.1:" + server.getPort() + "/s?");
            conf.set("husky.flow.snim.id", "7");
            // The status file is named for id 7 plus today's date in yyyyMMdd form.
            File status = new File(tmp.getRoot(), "7." + new SimpleDateFormat("yyyyMMdd").format(new Date()));
            later(status, "0\n");
            assertEquals("SUCCESS SUCCESS", run(conf));
            assertRanAfter(status);
        } finally {
            server.stop();
        }
    }

    @Test
    public void testSkynetTest() throws Exception {
        StatusServer server = new StatusServer(0, tmp.getRoot());
        try {
            File status = new File(tmp.getRoot(), "7.20130401");
            // A reply of 1 keeps wait polling. A reply of 2 or x must fail the flow within ten
            // seconds, well before the 60-second deadline.
            for (String reply : new String[] { "1", "2", "x" }) {
                Configuration conf = conf(SkynetTestJobFactory.class, 60);
                conf.set("husky.flow.test.skynet.url", "http://127.0.0.1:" + server.getPort() + "/s");
                conf.set("husky.flow.test.skynet.id", "7");
                conf.set("husky.flow.test.skynet.date", "20130401");
                Files.write(status.toPath(), (reply + "\n").getBytes());
                if (reply.equals("1")) {
                    // 1 keeps polling until the reply turns 0.
                    later(status, "0\n");
                    assertEquals("SUCCESS SUCCESS", run(conf));
                    assertRanAfter(status);
                } else {
                    long start = System.currentTimeMillis();
                    assertEquals(reply, "DEPENDENT_FAILED FAILED", run(conf));
                    assertTrue(System.currentTimeMillis() - start < 10000);
                }
            }
        } finally {
            server.stop();
        }
    }
}

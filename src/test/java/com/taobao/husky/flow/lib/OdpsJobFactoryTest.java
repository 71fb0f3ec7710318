package com.taobao.husky.flow.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.husky.flow.Launcher;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OdpsJobFactoryTest 
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // ok succeeds; bad fails in its map task; missing fails to submit (no input), which used to
  // leave it RUNNING for ever.
  @Test(timeout = 120000)
  public void testLaunch() throws Exception 
  {
    Files.write(tmp.newFile("in.txt").toPath(), "a b\nb c\n".getBytes());
    Configuration conf = new Configuration();
    conf.set("test.dir", tmp.getRoot().getPath());
    Launcher.launch(conf, "com.taobao.husky.flow.lib.odpss");
    // Keys are byte offsets of the lines. The second line starts after the four bytes of "a b\n",
    // so its key is 4.
    assertEquals("0\ta b\n4\tb c\n",
        new String(Files.readAllBytes(new File(tmp.getRoot(), "ok/part-r-00000").toPath())));
    for (String tag : new String[] { "ok.done", "ok.counter", "bad.fail", "missing.fail" })
    {
      assertTrue(tag, new File(tmp.getRoot(), tag).exists());
    }
    // Every job, including the one that never submits, must end without leaving a .busy tag.
    assertEquals(0, tmp.getRoot().list((dir, name) -> name.endsWith(".busy")).length);
  }
}

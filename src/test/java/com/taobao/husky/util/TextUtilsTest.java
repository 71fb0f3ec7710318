/*
 * Checks TextUtils conversions against known values: hex output, number parsing with defaults, and
 * file MD5 against the JDK digest. It also covers Base64 and little-endian round trips, plus the
 * normalizer and segmenter, which are built from a conf path that must name an existing file.
 */
package com.taobao.husky.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testParseAndHex() throws Exception {
        // Two lower-case digits per byte, with bytes read as unsigned, so -1 is ff and -128 is 80.
        assertEquals("000f10ff80", TextUtils.toHexString(new byte[] { 0, 15, 16, -1, -128 }));
        // Offset 1 and length 2 take bytes 16 and -1.
        assertEquals("10ff", TextUtils.toHexString(new byte[] { 0, 16, -1, 1 }, 1, 2));
        // UTF-8: three bytes for 中, one for a.
        assertEquals("e4b8ad61", TextUtils.toHexString(TextUtils.toByteString("中a").toByteArray()));
        assertEquals(12, TextUtils.parseInt("12", 1));
        // 2147483648 is one past Integer.MAX_VALUE, so the default comes back.
        assertEquals(1, TextUtils.parseInt("2147483648", 1));
        assertEquals(1, TextUtils.parseInt(null, 1));
        assertEquals(9999999999L, TextUtils.parseLong("9999999999", 1));
        // An empty string also gives the default.
        assertEquals(7, TextUtils.parseLong("", 7));
        assertEquals(1.5, TextUtils.parseDouble("1.5", 0), 0);
        assertEquals(2.5, TextUtils.parseDouble(null, 2.5), 0);
    }

    @Test
    public void testMd5() throws Exception {
        TextUtils.Md5 md5 = new TextUtils.Md5(new Configuration());
        // sizes below, at and above the 4096-byte block; the same instance is used again
        for (int n : new int[] { 0, 4096, 10000 }) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                data[i] = (byte) (i * 31);
            }
            File f = tmp.newFile("f" + n);
            Files.write(f.toPath(), data);
            // Compared with a fresh JDK MD5 digest of the same bytes.
            assertArrayEquals(MessageDigest.getInstance("MD5").digest(data),
                    md5.digest(new Path(f.getPath())));
        }
    }

    @Test
    public void testBase64AndLittleEndian() throws Exception {
        TextUtils.Base64 b64 = new TextUtils.Base64(new Configuration());
        // Standard alphabet with = padding: 1 byte needs two =, 2 bytes one, 3 bytes none, and a
        // 4th byte starts a new group.
        String[] expected = { "", "/w==", "/4A=", "/4AB", "/4AB/g==" };
        byte[] all = { -1, -128, 1, -2 };
        for (int n = 0; n <= 4; n++) {
            byte[] bytes = java.util.Arrays.copyOf(all, n);
            assertEquals(expected[n], b64.encode(bytes));
            assertArrayEquals(bytes, b64.decode(expected[n]));
        }

        // Low byte first: 0x01020304 is stored as 4, 3, 2, 1.
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, TextUtils.LittleEndian.toByteArray(0x01020304));
        assertEquals(-123456, TextUtils.LittleEndian.toInt(TextUtils.LittleEndian.toByteArray(-123456)));
        assertEquals(-1234567890123L,
                TextUtils.LittleEndian.toLong(TextUtils.LittleEndian.toByteArray(-1234567890123L)));
        assertEquals(1.25f, TextUtils.LittleEndian.toFloat(TextUtils.LittleEndian.toByteArray(1.25f)), 0);
        assertEquals(-2.5, TextUtils.LittleEndian.toDouble(TextUtils.LittleEndian.toByteArray(-2.5)), 0);
        // A two-byte slice is read low byte first: 1 + 2 * 256 = 513.
        assertEquals(513, TextUtils.LittleEndian.toInt(new byte[] { 1, 2 }, 0, 2));
    }

    @Test
    public void testNormalizerAndSegmenter() throws Exception {
        Configuration conf = new Configuration();
        // Both settings name a file that was never created, so each constructor must throw.
        conf.set("husky.util.normalize.conf", tmp.getRoot() + "/none.conf");
        conf.set("husky.util.segment.conf", tmp.getRoot() + "/none.conf");
        try {
            new TextUtils.Normalizer(conf);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Fail to init normalizer", e.getMessage());
        }
        try {
            new TextUtils.Segmenter(conf);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Fail to init segmenter", e.getMessage());
        }

        // tmp.newFile makes an empty file, and that file existing lets both constructors succeed
        // below.
        String confPath = tmp.newFile("ws.conf").getPath();
        conf.set("husky.util.normalize.conf", confPath);
        conf.set("husky.util.segment.conf", confPath);
        // Full-width letters, digits and comma become ASCII, letters go lower case, and Han
        // characters stay.
        assertEquals("abc123 hello,世界", new TextUtils.Normalizer(conf).normalize("ＡＢＣ１２３ Hello，世界"));

        List<String> terms = new ArrayList<String>();
        for (TextUtils.Segmenter.Term t : new TextUtils.Segmenter(conf).segment("我穿T恤, love Beijing 2024",
                TextUtils.Segmenter.SEGMENT_SEMANTIC)) {
            terms.add(t.getWord() + t.getTagList());
        }
        // The comma and spaces yield no term, and 2024 carries an empty tag list.
        assertEquals("[我[2], 穿[2], T恤[4], love[6], Beijing[6], 2024[]]", terms.toString());

        // The same text yields more than three terms, so a cap of 3 fixes the result size at 3.
        conf.setInt("husky.util.max.segment.count", 3);
        assertEquals(3, new TextUtils.Segmenter(conf).segment("我穿T恤, love Beijing 2024",
                TextUtils.Segmenter.SEGMENT_RETRIEVAL).size());
    }
}

/*
 * Gathers text and binary helpers for code that runs against a Hadoop Configuration:
 * string-to-ByteString conversion, lowercase hex output, number parsing that falls back to a
 * default, and nested classes for MD5 digests of files, normalization and segmentation through the
 * native Nmjni and Wsjni objects, little-endian packing, and Base64. The top-level methods are
 * static and keep no state. Each nested helper other than LittleEndian is an instance built from a
 * Configuration and holds its own state: a reusable digest, a native handle, a tag table or a
 * decode table. Normalizer and Segmenter initialize their native object in the constructor and
 * fail fast with a RuntimeException, then release it in finalize.
 */
package com.taobao.husky.util;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import ws.Nmjni;
import ws.Wsjni;

public final class TextUtils {
    private static final Log LOG = LogFactory.getLog(TextUtils.class);

    /**
     * Defaults to UTF-8; the IOException comes from String.getBytes, whose
     * UnsupportedEncodingException is an IOException subclass.
     */
    public static ByteString toByteString(String value) throws IOException {
        return TextUtils.toByteString(value, "UTF-8");
    }

    /**
     * An unknown encoding name surfaces as UnsupportedEncodingException; the bytes are copied into
     * an immutable ByteString.
     */
    public static ByteString toByteString(String value, String encoding) throws IOException {
        return ByteString.copyFrom(value.getBytes(encoding));
    }

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, covering bytes[off] through
     * bytes[off+len-1]; len 0 gives an empty string.
     */
    public static String toHexString(final byte[] bytes, final int off, final int len) {
        final char[] hexTable = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        char[] hexChars = new char[len * 2];
        for (int i = 0; i < len; ++i) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
            // prints as "ff" rather than indexing the table with a negative value.
            final int v = bytes[off + i] & 0xFF;
            hexChars[2 * i] = hexTable[v / 16];
            hexChars[2 * i + 1] = hexTable[v % 16];
        }

        return new String(hexChars);
    }

    /**
     * Returns the fallback v whenever parsing throws, which covers null, blank, "12x" or a value
     * past int range; "42" gives 42.
     */
    public static int parseInt(String s, final int v) {
        int result = v;
        try {
            result = Integer.parseInt(s);
        } catch (final Exception e) {
            result = v;
        }

        return result;
    }

    /**
     * Same fallback rule as parseInt, but over the long range.
     */
    public static long parseLong(String s, final long v) {
        long result = v;
        try {
            result = Long.parseLong(s);
        } catch (final Exception e) {
            result = v;
        }

        return result;
    }

    /**
     * Same fallback rule again; Double.parseDouble trims surrounding whitespace, so " 1.5 " parses
     * to 1.5.
     */
    public static double parseDouble(String s, final double v) {
        double result = v;
        try {
            result = Double.parseDouble(s);
        } catch (final Exception e) {
            result = v;
        }

        return result;
    }

    /**
     * Computes the MD5 of a file's whole content, reading it through whatever FileSystem the
     * path's scheme resolves to under the stored configuration.
     */
    public static final class Md5 {
        /**
         * One MessageDigest is reused for every call and reset at the start of each digest, so
         * calls on one instance share this state.
         */
        private MessageDigest md;
        private Configuration conf;

        /**
         * Failure to obtain the MD5 algorithm is rethrown unchecked, so construction either yields
         * a working digest or throws.
         */
        public Md5(Configuration conf) {
            this.conf = conf;
            try {
                this.md = MessageDigest.getInstance("md5");
            } catch (final NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the 16-byte MD5 of the file; open and read failures propagate as IOException.
         */
        public byte[] digest(final Path path) throws IOException {
            final FileSystem fs = path.getFileSystem(this.conf);
            final InputStream is = fs.open(path);

            // The file is fed to the digest in 4096-byte blocks so memory use stays fixed
            // regardless of file size.
            final int blockSize = 4096;
            final byte[] block = new byte[blockSize];

            this.md.reset();

            try {
                int n = 0;
                int ret = -1;

                do {
                    // Keeps reading until the block is full or the stream ends, because a single
                    // read may return fewer bytes than asked.
                    for (n = 0; n < blockSize; ) {
                        ret = is.read(block, n, blockSize - n);

                        // Example: for a 5000-byte file the first pass fills 4096 bytes; the
                        // second reads 904, then gets -1 here and leaves with n = 904.
                        if (ret < 0) {
                            break;
                        }

                        n += ret;
                    }

                    // Runs even when n is 0, as with a file of exactly 4096 bytes whose second
                    // pass hits the end at once; an empty update does not change the result. The
                    // outer loop stops after the pass whose last read returned a negative value.
                    this.md.update(block, 0, n);
                } while (0 <= ret);
            } finally {
                // The stream is closed even when a read throws.
                is.close();
            }

            return this.md.digest();
        }
    }

    /**
     * Forwards words to a native Nmjni normalizer configured from a file path taken from the
     * configuration.
     */
    public static final class Normalizer {
        /**
         * Option values are passed straight to doNormalize; the single-argument normalize uses
         * NORMALIZE_COMPLETE.
         */
        public static final int NORMALIZE_SIMPLE = 124;
        public static final int NORMALIZE_COMPLETE = 252;

        private Nmjni nm = new Nmjni();

        public Normalizer(Configuration conf) {
            // Reads the path from husky.util.normalize.conf, falling back to a path relative to
            // the working directory.
            String confPath = conf.get("husky.util.normalize.conf", "./ws/conf/norm.conf");
            if (!this.nm.initialize(confPath)) {
                throw new RuntimeException("Fail to init normalizer");
            }
        }

        /**
         * Hands cleanup to the native object when the garbage collector finalizes this wrapper.
         */
        @Override
        public void finalize() {
            this.nm.finalize();
        }

        public String normalize(final String word, final int option) {
            return this.nm.doNormalize(word, option);
        }

        public String normalize(final String word) {
            return this.nm.doNormalize(word, NORMALIZE_COMPLETE);
        }
    }

    /**
     * Splits text into Terms through the native Wsjni segmenter and turns each term's tag labels
     * into integer codes through tagMap.
     */
    public static final class Segmenter {
        public static final int SEGMENT_SEMANTIC = 2;
        public static final int SEGMENT_RETRIEVAL = 3;

        /**
         * Holds one segment's word and its tag codes; the enclosing Segmenter sets both fields
         * directly.
         */
        public static class Term implements Comparable<Term> {
            private String word;
            /**
             * getTagList returns this list itself, so callers that change it change the Term.
             */
            private List<Integer> tagList = new ArrayList<Integer>();

            public String getWord() {
                return this.word;
            }

            public List<Integer> getTagList() {
                return this.tagList;
            }

            /**
             * Orders Terms by the natural String order of their words, so sorting a segment result
             * sorts it by word.
             */
            @Override
            public int compareTo(Term other) {
                return this.word.compareTo(other.word);
            }
        }

        /**
         * Maps each tag label the native segmenter can report to a fixed integer code; segment
         * turns a label missing from here into 1.
         */
        private Map<String, Integer> tagMap = new HashMap<String, Integer>();
        private Wsjni ws = new Wsjni();
        /**
         * Caps how many Terms one segment call returns; it is read once at construction.
         */
        private int maxSegmentCount;

        public Segmenter(Configuration conf) {
            String confPath = conf.get("husky.util.segment.conf", "./ws/conf/AliTokenizer.conf");
            // ws_init signals success with 0, and any other value aborts construction.
            if (this.ws.ws_init(confPath) != 0) {
                throw new RuntimeException("Fail to init segmenter");
            }

            // Taken from husky.util.max.segment.count, with a default of 20.
            this.maxSegmentCount = conf.getInt("husky.util.max.segment.count", 20);

            // Label-to-code pairs; the keys must match the label text in the segmenter's output
            // exactly, since lookup is a plain map get.
            this.tagMap.put("基本词-中文", 2);
            this.tagMap.put("基本词-中文词组", 3);
            this.tagMap.put("基本词-中英混合", 4);
            this.tagMap.put("基本词-中英混合词组", 5);
            this.tagMap.put("基本词-字母词", 6);

            this.tagMap.put("熟语-成语", 1026);
            this.tagMap.put("熟语-古语词", 1027);
            this.tagMap.put("熟语-惯用语", 1028);

            this.tagMap.put("专有名词-动物", 2050);
            this.tagMap.put("专有名词-植物", 2051);
            this.tagMap.put("专有名词-武器", 2052);
            this.tagMap.put("专有名词-节假日", 2053);
            this.tagMap.put("专有名词-菜肴", 2054);
            this.tagMap.put("专有名词-乐器", 2055);
            this.tagMap.put("专有名词-中药材", 2056);
            this.tagMap.put("专有名词-语言", 2057);
            this.tagMap.put("专有名词-药品", 2058);
            this.tagMap.put("专有名词-体育", 2059);
            this.tagMap.put("专有名词-天文", 2060);
            this.tagMap.put("专有名词-气象", 2061);
            this.tagMap.put("专有名词-器官", 2062);
            this.tagMap.put("专有名词-民族", 2063);
            this.tagMap.put("专有名词-疾病", 2064);

            this.tagMap.put("色情词汇-中文", 3074);
            this.tagMap.put("色情词汇-中文词组", 3075);
            this.tagMap.put("色情词汇-中英混合", 3076);
            this.tagMap.put("色情词汇-中英混合词组", 3077);
            this.tagMap.put("色情词汇-字母词", 3078);

            this.tagMap.put("错误词", 4097);

            this.tagMap.put("区划-国家及地区", 5122);
            this.tagMap.put("区划-有不可去后缀区划", 5123);
            this.tagMap.put("区划-有可去后缀区划", 5124);
            this.tagMap.put("区划-无后缀区划", 5125);
            this.tagMap.put("区划-泛指区划", 5126);

            this.tagMap.put("人名-中国人名", 6146);
            this.tagMap.put("人名-日本人名", 6167);
            this.tagMap.put("人名-欧美人名", 6188);
            this.tagMap.put("人名-英文人名", 6230);
            this.tagMap.put("人名-带后缀乐队组合", 6232);
            this.tagMap.put("人名-不带后缀乐队组合", 6233);

            this.tagMap.put("机构-无特指机构名", 7170);
            this.tagMap.put("机构-有特指机构名", 7186);
            this.tagMap.put("机构-无区划机构名", 7202);
            this.tagMap.put("机构-机构半称", 7234);
            this.tagMap.put("机构-机构特指", 7235);

            this.tagMap.put("网站-频道名", 8194);
            this.tagMap.put("网站-复合", 8195);
            this.tagMap.put("网站-带网站后缀", 8196);
            this.tagMap.put("网站-机构名", 8197);
            this.tagMap.put("网站-不带网站后缀", 8198);
            this.tagMap.put("网站-其他", 8199);
            this.tagMap.put("网站-域名类", 8200);
            this.tagMap.put("网站-百度吧", 8201);

            this.tagMap.put("产品-品牌", 9231);
            this.tagMap.put("产品-型号", 9244);
            this.tagMap.put("产品-规格", 9245);

            this.tagMap.put("软件-纯软件名", 10242);
            this.tagMap.put("软件-带版本号软件名", 10243);

            this.tagMap.put("文体娱乐类-游戏类", 11266);
            this.tagMap.put("文体娱乐类-影视类", 11268);
            this.tagMap.put("文体娱乐类-报纸杂志类", 11270);
            this.tagMap.put("文体娱乐类-戏剧歌曲类", 11272);
            this.tagMap.put("文体娱乐类-书文课程类", 11274);
            this.tagMap.put("文体娱乐类-flash作品", 11276);

            this.tagMap.put("财经-股票名称", 12290);
            this.tagMap.put("财经-股票代码", 12291);
            this.tagMap.put("财经-基金名称", 12292);
            this.tagMap.put("财经-彩票", 12295);

            this.tagMap.put("体育-独立有后缀球队", 13314);
            this.tagMap.put("体育-独立无后缀球队", 13315);
            this.tagMap.put("体育-复合有后缀球队", 13316);
            this.tagMap.put("体育-复合无后缀球队", 13317);
            this.tagMap.put("体育-车队", 13318);

            this.tagMap.put("非区划地名-景点", 14338);
            this.tagMap.put("非区划地名-其它", 14339);

            this.tagMap.put("房地产-商用", 15362);
            this.tagMap.put("房地产-民用", 15363);

            this.tagMap.put("吃喝玩乐-娱乐休闲", 16386);
            this.tagMap.put("吃喝玩乐-服务场所", 16387);

            this.tagMap.put("专业术语-mfc词汇", 17410);
            this.tagMap.put("专业术语-sql词汇", 17411);
            this.tagMap.put("专业术语-unix和c词汇", 17412);
            this.tagMap.put("专业术语-法规类", 17413);

            this.tagMap.put("缩略-中文缩略", 18434);
            this.tagMap.put("缩略-中文缩略全称", 18435);
            this.tagMap.put("缩略-英文缩略", 18436);
            this.tagMap.put("缩略-英文缩略的中文全称", 18437);

            this.tagMap.put("杂类-赛事", 19458);

            this.tagMap.put("产品类型-简单", 21506);
            this.tagMap.put("产品类型-复合", 21507);
            this.tagMap.put("产品类型-统称", 21508);

            this.tagMap.put("特殊商品-收藏", 22530);
            this.tagMap.put("特殊商品-虚拟", 22531);
            this.tagMap.put("特殊商品-服务", 22532);

            this.tagMap.put("影视", 23553);

            this.tagMap.put("游戏", 24577);

            this.tagMap.put("书文", 25601);

            this.tagMap.put("促销词", 28673);

            this.tagMap.put("产品类型属性词", 29697);

            this.tagMap.put("产品类型修饰词", 30721);
        }

        /**
         * Releases the native segmenter when this wrapper is finalized.
         */
        @Override
        public void finalize() {
            this.ws.ws_destroy();
        }

        /**
         * Returns at most maxSegmentCount Terms in the order the native call reports them, and an
         * empty list when that call returns null.
         */
        public List<Term> segment(final String word, final int option) throws IOException {
            List<Term> termList = new ArrayList<Term>();

            // Each row is expected to carry in its first element the word followed by its tag
            // labels, all joined by the \001 separator; any later elements are ignored.
            String[][] segmentList = (String[][]) this.ws.ws_segment_WdTag(word, option);
            if (null == segmentList) {
                return termList;
            }

            for (String[] segment : segmentList) {
                // Null or empty rows are skipped without counting toward the limit.
                if (null == segment || 0 == segment.length) {
                    continue;
                }

                // Example: "abc\001L1\001L2" yields word "abc" and labels L1 and L2.
                String[] secs = segment[0].split("\001");
                // split can return an empty array, for instance when the element holds only
                // separators, and such rows are skipped.
                if (secs.length < 1) {
                    continue;
                }

                Term term = new Term();
                term.word = secs[0];

                // unknown tag names map to 1
                for (int i = 1; i < secs.length; ++i) {
                    Integer tag = this.tagMap.get(secs[i]);
                    term.tagList.add(tag != null ? tag : 1);
                }

                termList.add(term);
                // Stops once the list reaches the limit, so with the default of 20 any further
                // segments are dropped.
                if (termList.size() >= this.maxSegmentCount) {
                    break;
                }
            }

            return termList;
        }
    }

    /**
     * Packs primitives to and from little-endian byte arrays, least significant byte first.
     */
    public static final class LittleEndian {
        /**
         * 将int转换为 4 bytes 的 字节数组
         */
        public static byte[] toByteArray(int value) {
            // Example: 1 becomes {1, 0, 0, 0}.
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        }

        /**
         * 将long转换为 8 bytes 的 字节数组
         */
        public static byte[] toByteArray(long value) {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
        }

        /**
         * 将float转换为 4 bytes 的 字节数组
         */
        public static byte[] toByteArray(float value) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
        }

        /**
         * 将double转换为 8 bytes 的 字节数组
         */
        public static byte[] toByteArray(double value) {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
        }

        /**
         * 字节数组转换为int
         */
        public static int toInt(byte[] bytes) {
            // Reads the first four bytes, so the array must hold at least four.
            return toInt(bytes, 0, 4);    // int从小端序列化为字节数组时一般占用4个字节，转化回来时也相应取四个字节
        }

        /**
         * 字节数组转换为int
         */
        public static int toInt(byte[] bytes, int offset, int length) {
            // 将 bytes 转换成 ByteBuffer
            ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // With length under four, the missing high bytes stay zero: toInt({1, 2}, 0, 2) gives
            // 0x0201 = 513. A length over four overflows the buffer and throws.
            buffer.put(bytes, offset, length).rewind();    // rewind重置byte数组读取的位置，使之能重新被读取
            return buffer.getInt();
        }

        /**
         * 字节数组转换为long
         */
        public static long toLong(byte[] bytes) {
            // Reads the first eight bytes, so the array must hold at least eight.
            return toLong(bytes, 0, 8);    // long从小端序列化为字节数组时一般占用8个字节，转化回来时也相应取8个字节
        }

        /**
         * 字节数组转换为long
         */
        public static long toLong(byte[] bytes, int offset, int length) {
            // 将 bytes 转换成 ByteBuffer
            ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // Shorter input leaves the high bytes zero; more than eight bytes throws on overflow.
            buffer.put(bytes, offset, length).rewind();
            return buffer.getLong();
        }

        /**
         * 字节数组转换为float
         */
        public static float toFloat(byte[] bytes) {
            return toFloat(bytes, 0, 4);
        }

        /**
         * 字节数组转换为float
         */
        public static float toFloat(byte[] bytes, int offset, int length) {
            // 将 bytes 转换成 ByteBuffer
            ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // The bytes are read as the IEEE 754 float bit pattern; a partial length leaves the
            // high bytes zero.
            buffer.put(bytes, offset, length).rewind();
            return buffer.getFloat();
        }

        /**
         * 字节数组转换为double
         */
        public static double toDouble(byte[] bytes) {
            return toDouble(bytes, 0, 8);
        }

        /**
         * 字节数组转换为double
         */
        public static double toDouble(byte[] bytes, int offset, int length) {
            // 将 bytes 转换成 ByteBuffer
            ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // The bytes are read as the IEEE 754 double bit pattern; a partial length leaves the
            // high bytes zero.
            buffer.put(bytes, offset, length).rewind();
            return buffer.getDouble();
        }
    }

    /**
     * Encodes and decodes standard Base64 using the + and / alphabet with = padding.
     */
    public static final class Base64 {
        private char[] encodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        /**
         * Reverse lookup indexed by character code; only the 64 alphabet characters are filled,
         * and every other slot stays 0.
         */
        private int[] decodeTable = new int[128];

        public Base64(Configuration conf) {
            for (int i = 0; i < encodeTable.length; ++i) {
                this.decodeTable[this.encodeTable[i]] = i;
            }
        }

        /**
         * Each group of three input bytes becomes four characters; a short final group is
         * zero-filled and then padded.
         */
        public String encode(byte[] buffer) {
            int size = buffer.length;
            // Rounds up to whole groups: 2 bytes give 4 characters, 4 bytes give 8.
            char[] ar = new char[((size + 2) / 3) * 4];
            int a = 0;
            for (int i = 0; i < size; ) {
                byte b0 = buffer[i++];
                // A missing second or third byte is treated as 0, so the last group's extra
                // characters encode zero bits until padding overwrites them.
                byte b1 = (i < size) ? buffer[i++] : 0;
                byte b2 = (i < size) ? buffer[i++] : 0;

                // The shift keeps the byte's sign, so masking with 0x3F keeps only its top six
                // bits.
                ar[a++] = this.encodeTable[(b0 >> 2) & 0x3F];
                // b1 & 0xFF stops sign extension from leaking into the low bits. Example "Ma":
                // 0x4D gives 'T', then (0x4D0 | 6) & 0x3F = 22 gives 'W', then 0x184 & 0x3F = 4
                // gives 'E', and the zero final character becomes '=', making "TWE=".
                ar[a++] = this.encodeTable[((b0 << 4) | ((b1 & 0xFF) >> 4)) & 0x3F];
                ar[a++] = this.encodeTable[((b1 << 2) | ((b2 & 0xFF) >> 6)) & 0x3F];
                ar[a++] = this.encodeTable[(b2) & 0x3F];
            }
            // pad the last group: one '=' for two trailing bytes, two for one
            switch (size % 3) {
                // Case 1 falls through into case 2 on purpose, so one leftover byte overwrites the
                // last two characters.
                case 1:
                    ar[--a] = '=';
                case 2:
                    ar[--a] = '=';
                    break;
            }

            return new String(ar);
        }

        /**
         * Expects a padded string whose length is a multiple of four.
         */
        public byte[] decode(String value) {
            int delta = value.endsWith("==") ? 2 : value.endsWith("=") ? 1 : 0;
            // Output length is three bytes per four characters minus the padding count: "TWE="
            // gives 4 * 3 / 4 - 1 = 2 bytes.
            byte[] buffer = new byte[value.length() * 3 / 4 - delta];
            int mask = 0xFF;
            int index = 0;
            for (int i = 0; i < value.length(); i += 4) {
                // Each character's six-bit value comes from decodeTable; characters outside the
                // alphabet, including '=', read as 0.
                int c0 = this.decodeTable[value.charAt(i)];
                int c1 = this.decodeTable[value.charAt(i + 1)];

                buffer[index++] = (byte) (((c0 << 2) | (c1 >> 4)) & mask);
                // These early returns stop before reading the padded positions, so "TWE=" yields
                // its two bytes without decoding the trailing '='.
                if (index >= buffer.length) {
                    return buffer;
                }

                int c2 = this.decodeTable[value.charAt(i + 2)];

                buffer[index++] = (byte) (((c1 << 4) | (c2 >> 2)) & mask);
                if (index >= buffer.length) {
                    return buffer;
                }

                // The fourth character is reached only when the group still owes a third byte, so
                // it is a real data character.
                int c3 = this.decodeTable[value.charAt(i + 3)];

                buffer[index++] = (byte) (((c2 << 6) | c3) & mask);
            }

            return buffer;
        }
    }
}

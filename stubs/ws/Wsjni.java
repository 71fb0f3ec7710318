package ws;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JNI front of the native word segmenter, which cannot be had here. It keeps the
 * members TextUtils.Segmenter calls and hands segmenting on to jieba-analysis: option 2 (semantic)
 * uses its SEARCH mode, option 3 (retrieval) its INDEX mode. Each word is taken from the text as
 * it stands and tagged by its characters (in jieba's half-width, lower-case form): all Han, all
 * Latin letters, or both.
 */
public class Wsjni {

	private JiebaSegmenter segmenter;

	/**
	 * @return 0 on success, -1 when the conf file does not exist
	 */
	public int ws_init(String confPath) {
		if (confPath == null || !new File(confPath).isFile()) {
			return -1;
		}
		this.segmenter = new JiebaSegmenter();
		return 0;
	}

	/**
	 * @return a String[][] whose rows hold "word\001tag name", or null before ws_init
	 */
	public Object ws_segment_WdTag(String text, int option) {
		if (this.segmenter == null || text == null) {
			return null;
		}
		JiebaSegmenter.SegMode mode = option == 3 ? JiebaSegmenter.SegMode.INDEX
				: JiebaSegmenter.SegMode.SEARCH;
		List<String[]> rows = new ArrayList<String[]>();
		for (SegToken token : this.segmenter.process(text, mode)) {
			String tag = tag(token.word);
			String word = text.substring(token.startOffset, token.endOffset);
			if (tag != null) {
				rows.add(new String[] { tag.isEmpty() ? word : word + "\001" + tag });
			}
		}
		return rows.toArray(new String[rows.size()][]);
	}

	public void ws_destroy() {
		this.segmenter = null;
	}

	/**
	 * @return the tag name by the Han characters and Latin letters a word holds, "" for a word of
	 *         other letters or digits, null for spaces and punctuation, which are left out
	 */
	private static String tag(String word) {
		boolean han = false;
		boolean latin = false;
		boolean other = false;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				han = true;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				latin = true;
			} else if (Character.isLetterOrDigit(c)) {
				other = true;
			}
		}
		if (han && latin) {
			return "基本词-中英混合";
		}
		if (han || latin) {
			return han ? "基本词-中文" : "基本词-字母词";
		}
		return other ? "" : null;
	}
}

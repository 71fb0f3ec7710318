package ws;

import java.io.File;

/**
 * Stand-in for the JNI front of the native text normalizer, which cannot be had here. It keeps
 * the members TextUtils.Normalizer calls and normalizes with java.text.Normalizer (NFKC) plus
 * lower case.
 */
public class Nmjni {

	private boolean initialized;

	/**
	 * @return false when the conf file does not exist
	 */
	public boolean initialize(String confPath) {
		this.initialized = confPath != null && new File(confPath).isFile();
		return this.initialized;
	}

	/**
	 * Full-width forms become their ASCII forms and letters become lower case; the option is
	 * accepted for either mode.
	 */
	public String doNormalize(String word, int option) {
		if (!this.initialized || word == null) {
			return null;
		}
		return java.text.Normalizer.normalize(word, java.text.Normalizer.Form.NFKC).toLowerCase();
	}

	@Override
	public void finalize() {
		this.initialized = false;
	}
}

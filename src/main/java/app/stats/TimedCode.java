/*
 * Pairs a code with a time string and an optional string map; the code passes through replacePre
 * when set and again when read, which strips leading zeros from short all-digit codes.
 */
package app.stats;

import commonutil.DateUtil2;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TimedCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, String> map;

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	/**
	 * The millisecond time becomes text with the pattern yyyy-MM-dd HH:mm:ss; the other
	 * constructor keeps the given string as is.
	 */
	public TimedCode(String code, long millis) {
		this.time = DateUtil2.formatDate(millis, "yyyy-MM-dd HH:mm:ss");
		setCode(code);
	}

	public TimedCode(String code, String time) {
		this.time = time;
		setCode(code);
	}

	private String time;

	public String getTime() {
		return time;
	}

	private String code;

	public String getCode() {
		return replacePre(code);
	}

	public void setCode(String code) {
		this.code = replacePre(code);
	}

	public static TimedCode create(String val) {
		return new TimedCode(replacePre(val), System.currentTimeMillis());
	}

	public static TimedCode create(String val, Map<String, String> map) {
		TimedCode timedCode = new TimedCode(replacePre(val), System.currentTimeMillis());
		timedCode.setMap(map);
		return timedCode;
	}

	/**
	 * Returns null for an empty code, a code-only TimedCode for an empty title, and otherwise one
	 * whose map holds the title under "title".
	 */
	public static TimedCode createTitleMap(String val, String title) {
		if (StringUtil.isEmpty(val)) {
			return createNull();
		}
		if (StringUtil.isEmpty(title)) {
			return create(val);
		}
		Map<String, String> modelMap = new HashMap<>();
		modelMap.put("title", title);
		return create(val, modelMap);
	}

	/**
	 * Only codes starting with "0" and made of 2 to 9 digits change: "007" becomes "7" and "00"
	 * becomes "", while "0", "0a1" and ten-digit codes stay as given.
	 */
	private static String replacePre(String val) {
		if (StringUtil.isEmpty(val)) {
			return val;
		}
		if (!val.startsWith("0")) {
			return val;
		}
		if (val.matches("\\d{2,9}")) {
			char[] cs = val.toCharArray();
			StringBuilder sb = new StringBuilder();
			for (char c : cs) {
				if (sb.length() == 0 && c == '0') {
					continue;
				}
				sb.append(c);
			}
			return sb.toString();
		}
		return val;
	}

	public static TimedCode createNull() {
		return null;
	}

}

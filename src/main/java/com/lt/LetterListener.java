package com.lt;

import java.util.HashMap;

/**
 * Callback used while building a letter, both to supply grouped replacement content and to learn
 * where the finished letter went.
 */
public interface LetterListener {
	/**
	 * 需要提供复合占位符的替换内容
	 *
	 * @param map the map where the content of replacements should be loaded
	 */
	public void letterReplacementGroup(HashMap map);

	/**
	 * 信件生成完毕后触发事件
	 *
	 * @param url - the location of the exported letter
	 */
	public void exportLetter(String url);
}

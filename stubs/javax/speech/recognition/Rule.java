// Stand-in for the Java Speech API 1.0 (not served): a rule as StandInRecognizer reads it from JSGF
// text: words, ( ) groups, [ ] optional parts and | alternatives.
package javax.speech.recognition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the JSAPI Rule, an abstract class with subclasses such as RuleToken and RuleSequence,
 * this is one concrete class. Rule references, tags, weights and * or + repeats are kept as plain
 * lowercased words, and a rule matches only a whole utterance.
 */
public class Rule {
	private static final Pattern TOKEN = Pattern.compile("[()\\[\\]|]|[^\\s()\\[\\]|]+");

	/** a word, or null for a group of alternative sequences */
	private final String word;
	private final List<List<Rule>> alternatives;
	private final boolean optional;

	private Rule(String word, List<List<Rule>> alternatives, boolean optional) {
		this.word = word;
		this.alternatives = alternatives;
		this.optional = optional;
	}

	static Rule parse(String jsgf) throws GrammarException {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(jsgf);
		while (m.find())
			tokens.add(m.group());
		return group(tokens, new int[1], null, false);
	}

	private static Rule group(List<String> tokens, int[] at, String close, boolean optional)
			throws GrammarException {
		List<List<Rule>> alternatives = new ArrayList<List<Rule>>();
		List<Rule> sequence = new ArrayList<Rule>();
		alternatives.add(sequence);
		while (at[0] < tokens.size()) {
			String t = tokens.get(at[0]++);
			if (t.equals(close))
				return new Rule(null, alternatives, optional);
			if (t.equals("|"))
				alternatives.add(sequence = new ArrayList<Rule>());
			else if (t.equals("("))
				sequence.add(group(tokens, at, ")", false));
			else if (t.equals("["))
				sequence.add(group(tokens, at, "]", true));
			else if (t.equals(")") || t.equals("]"))
				throw new GrammarException("unbalanced " + t);
			else
				sequence.add(new Rule(t.toLowerCase(), null, false));
		}
		if (close != null)
			throw new GrammarException("missing " + close);
		return new Rule(null, alternatives, optional);
	}

	/** The positions at which this rule can end when it starts at word start. */
	private Set<Integer> ends(String[] words, int start) {
		Set<Integer> ends = new TreeSet<Integer>();
		if (optional)
			ends.add(start);
		if (word != null) {
			if (start < words.length && words[start].equals(word))
				ends.add(start + 1);
			return ends;
		}
		for (List<Rule> sequence : alternatives) {
			Set<Integer> at = new TreeSet<Integer>(Collections.singleton(start));
			for (Rule r : sequence) {
				Set<Integer> next = new TreeSet<Integer>();
				for (int i : at)
					next.addAll(r.ends(words, i));
				at = next;
			}
			ends.addAll(at);
		}
		return ends;
	}

	boolean matches(String[] words) {
		return ends(words, 0).contains(words.length);
	}
}

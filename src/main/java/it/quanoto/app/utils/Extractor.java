package it.quanoto.app.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links (http://, https:// or www.) in a text, with their offsets. Punctuation that
 * ends a sentence after a link is left out of it.
 */
public class Extractor {

	private static final Pattern URL = Pattern.compile(
			"(?i)\\b(?:https?://|www\\.)\\S+?(?=[.,;:!?)\\]'\"]*(?:\\s|$))");

	public static class Entity {

		public enum Type {
			URL
		}

		private final int start;
		private final int end;
		private final String value;
		private final Type type;

		Entity(int start, int end, String value, Type type) {
			this.start = start;
			this.end = end;
			this.value = value;
			this.type = type;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public String getValue() {
			return value;
		}

		public Type getType() {
			return type;
		}
	}

	public List<Entity> extractEntitiesWithIndices(String text) {
		List<Entity> entities = new ArrayList<Entity>();
		if (text == null) {
			return entities;
		}
		Matcher m = URL.matcher(text);
		while (m.find()) {
			entities.add(new Entity(m.start(), m.end(), m.group(), Entity.Type.URL));
		}
		return entities;
	}
}

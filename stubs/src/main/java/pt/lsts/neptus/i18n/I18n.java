// Stand-in for Neptus's translations (pt.lsts.neptus.i18n): returns the text it is given.
package pt.lsts.neptus.i18n;

public class I18n {

	public static String text(String text) {
		return text;
	}

	public static String textc(String text, String comment) {
		return text;
	}

	public static String textf(String text, Object... args) {
		for (Object arg : args)
			text = text.replaceFirst("%([A-Za-z]+|[0-9]+)", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
		return text;
	}
}

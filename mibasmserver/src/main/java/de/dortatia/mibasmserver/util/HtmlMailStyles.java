/*
 * Holds inline CSS style strings and a header tag name for HTML mail, meant to be used as
 * attribute values. Some styles are built by concatenating others, so changing a base style also
 * changes every style that includes it.
 */
package de.dortatia.mibasmserver.util;

/**
 * Common base for HTML mail building.
 */
public class HtmlMailStyles
{
	public static final String STYLE_TABLE =
			"border: thin solid #a0a0a0; " +
			"border-collapse: collapse; " +
			"border-spacing: 0; " +
			"text-align: right; " +
			""
	;

	public static final String STYLE_CELL =
			"padding: 0.3em 1em 0.3em 1em; " +
			""
	;

	public static final String STYLE_LEFT =
			"text-align: left; " +
			""
	;

	public static final String STYLE_RIGHT =
			"text-align: right; " +
			""
	;

	public static final String STYLE_CELL_TOP_LINE =
			"border-top: thin solid #a0a0a0; " +
			"padding: 0.3em 1em 0.3em 1em; " +
			""
	;

	/**
	 * Joins STYLE_LEFT and STYLE_CELL_TOP_LINE, so header cells get the same top border and
	 * padding as top-line cells.
	 */
	public static final String STYLE_HEADER_CELL =
			"background-color: #f0f0f0; " +
			"font-weight: 700; " +
			STYLE_LEFT + " " +
			STYLE_CELL_TOP_LINE +
			""
	;

	public static final String STYLE_LIGHT_GRAY =
			"color: #c0c0c0"
	;

	public static final String STYLE_CREATOR =
			STYLE_LIGHT_GRAY + "; " +
			"font-size: 0.75em;  " +
			""
	;

	public static final String HEADER_TAG = "h3";

	private HtmlMailStyles()
	{
		// No instantiation
	}
}

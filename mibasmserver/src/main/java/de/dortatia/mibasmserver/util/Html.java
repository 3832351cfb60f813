package de.dortatia.mibasmserver.util;

/**
 * Build HTML.
 */
public class Html
{
	private final String tag;

	private final StringBuilder sb = new StringBuilder();

	/**
	 * Set by the first content call. The opening tag is then closed with " >", and attribute
	 * refuses further calls.
	 */
	private boolean hasContent = false;

	/**
	 * Set by build. After that, content and build both throw.
	 */
	private boolean isFinished = false;

	private Html(String tag)
	{
		this.tag = tag;
		sb.append('<').append(tag);
	}

	/**
	 * Static helper to build a complete tag in a single statement.
	 *
	 * @param tag tag to build
	 * @return tag builder instance
	 */
	public static Html tag(String tag)
	{
		return new Html(tag);
	}

	/**
	 * Add attribute to tag.
	 *
	 * <p>Must be called before <tt>content()</tt>.
	 *
	 * @param name attribute name
	 * @param value attribute value
	 * @return <tt>this</tt>
	 */
	public Html attribute(String name, String value)
	{
		checkNoContent();
		// The value is written as given, so the caller must pass text that is valid inside double
		// quotes.
		sb.append(' ').append(name).append("=\"").append(value).append('"');
		return this;
	}

	/**
	 * Convenience method for creating a style attribute.
	 *
	 * @param style style to set
	 * @return <tt>this</tt>
	 */
	public Html style(String style)
	{
		return attribute("style", style);
	}

	/**
	 * Append string to tag content.
	 *
	 * @param content tag content to append
	 * @return <tt>this</tt>
	 */
	public Html content(String content)
	{
		checkNotClosed();
		if (!hasContent)
		{
			sb.append(" >");
			hasContent = true;
		}
		// Content is appended as raw HTML.
		sb.append(content);
		return this;
	}

	/**
	 * Append HTML snippet to tag content.
	 *
	 * @param content tag content to append
	 * @return <tt>this</tt>
	 */
	public Html content(Html content)
	{
		// Building the nested tag finishes it, so it cannot be extended afterwards.
		return content(content.build());
	}

	/**
	 * Build HTML snippet.
	 *
	 * @return HTML snippet
	 */
	public String build()
	{
		checkNotClosed();
		isFinished = true;
		// Without content the tag self-closes, e.g. <br/>. With content it gets an end tag, e.g.
		// <td >x</td>.
		if (!hasContent)
		{
			sb.append("/>");
		}
		else
		{
			sb.append("</").append(tag).append('>');
		}
		// Every built tag ends with a newline.
		sb.append('\n');
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// Returns the text so far without the closing part, and does not finish the tag.
		return sb.toString();
	}

	private void checkNoContent()
	{
		if (hasContent)
		{
			throw new IllegalStateException("Tag has content");
		}
	}
	private void checkNotClosed()
	{
		if (isFinished)
		{
			throw new IllegalStateException("Tag is already closed");
		}
	}
}

// Stand-in for Kettle 2.x (the host program), written from its callers:
// XMLHandler, writes and reads the tags of a step's XML.
package be.ibridge.kettle.core;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHandler
{
	/**
	 * "<tag>value</tag>" with the value escaped, or "<tag/>" for null, followed by a line break.
	 */
	public static String addTagValue(String tag, String val)
	{
		StringBuffer sb = new StringBuffer();
		if (val == null)
		{
			sb.append('<').append(tag).append("/>");
		}
		else
		{
			sb.append('<').append(tag).append('>');
			for (int i = 0; i < val.length(); i++)
			{
				char c = val.charAt(i);
				switch (c)
				{
					case '&':  sb.append("&amp;"); break;
					case '<':  sb.append("&lt;"); break;
					case '>':  sb.append("&gt;"); break;
					case '"':  sb.append("&quot;"); break;
					case '\'': sb.append("&apos;"); break;
					default:   sb.append(c); break;
				}
			}
			sb.append("</").append(tag).append('>');
		}
		sb.append(Const.CR);
		return sb.toString();
	}

	public static String addTagValue(String tag, int val)
	{
		return addTagValue(tag, String.valueOf(val));
	}

	public static String addTagValue(String tag, boolean val)
	{
		return addTagValue(tag, val ? "Y" : "N");
	}

	/**
	 * The text of the first child element of n with that name; null when there is none or its
	 * text is empty.
	 */
	public static String getTagValue(Node n, String tag)
	{
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tag))
			{
				String text = child.getTextContent();
				if (text == null || text.length() == 0) return null;
				return text;
			}
		}
		return null;
	}
}

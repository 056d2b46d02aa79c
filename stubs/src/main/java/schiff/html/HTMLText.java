/*
 * Stand-in for the outside schiff HTML library: a text input whose toString() renders it.
 */
package schiff.html;

public class HTMLText {

    private final String name;
    private final String value;
    private final int size;

    public HTMLText(String name, String value, int size) {
	this.name = name;
	this.value = value;
	this.size = size;
    }

    public String toString() {
	return "<input type=\"text\" name=\"" + escape(name) + "\" value=\"" + escape(value)
	    + "\" size=\"" + size + "\">";
    }

    private static String escape(String s) {
	return Util.nvl(s).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
	    .replace(">", "&gt;");
    }
}

/*
 * Stand-in for the outside schiff HTML library: a page template type, declared but never used here.
 */
package schiff.html;

public class HTMLTemplate {
}

/*
 * Stand-in for the outside RandomGUID class: a new random GUID, handed on to java.util.UUID.
 */
package mnich;

import java.util.UUID;

public class RandomGUID {

    private final String guid;

    /** The GUID is random either way; secure is kept for the callers' sake. */
    public RandomGUID(boolean secure) {
	guid = UUID.randomUUID().toString().toUpperCase();
    }

    public String toString() {
	return guid;
    }
}

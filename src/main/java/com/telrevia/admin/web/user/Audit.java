package com.telrevia.admin.web.user;

/**
 *  Maintains auditing information regarding a person's access: the person ID and host domain.
 */
public class Audit {

    // The ID of the person.
    private String person_id;

    // The host domain through which the person is accessing the system.
    private String hostDomain;

    /**
     *  Constructs an empty Audit object.
     */
    public Audit() {
    }

    /**
     *  Contructs an Audit object using the specified person ID and host domain.
     */
    public Audit(String person_id, String hostDomain) {
	// Goes through the setters, so a subclass overriding them also changes what construction
	// stores.
	setPersonId(person_id);
	setHostDomain(hostDomain);
    }

    public void setHostDomain(String hostDomain) { this.hostDomain = hostDomain; }
    public String getHostDomain() { return hostDomain; }

    /**
     * Any string is kept, including null or empty.
     */
    public void setPersonId(String person_id) { this.person_id = person_id; }
    public String getPersonId() { return person_id; }

}

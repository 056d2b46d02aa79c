/*
 * Tells listeners registered on a UserPermissionEventSource which source raised a permission
 * change, for which person and when. The fields are plain values, set through the constructor or
 * the setters.
 */
package com.telrevia.admin.web.user;

import java.util.Date;

import org.apache.log4j.Logger;

public class UserPermissionEvent
{
    private static Logger log = Log.getLogger();

    private Person who;
    private Date when;
    private UserPermissionEventSource source;

    public UserPermissionEvent()
    {
    }

    /**
     * Fills all three fields through the setters; none is checked for null.
     */
    public UserPermissionEvent(UserPermissionEventSource source,
                               Person who,
                               Date when)
    {
        setSource(source);
        setPerson(who);
        setDate(when);
    }

    public void setSource(UserPermissionEventSource source)
    {
        this.source = source;
    }

    public UserPermissionEventSource getSource()
    {
        return source;
    }

    public void setPerson(Person who)
    {
        this.who = who;
    }

    public Person getPerson()
    {
        return who;
    }

    public void setDate(Date when)
    {
        this.when = when;
    }

    public Date getDate()
    {
        return when;
    }
}

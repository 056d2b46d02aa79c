package com.telrevia.admin.web.user;

import java.io.Serializable;
import java.util.Date;

/**
* Class that maintains a record of a user's request. 
*/
public class Trace implements Serializable
{
    private Person person;
    private String hostName;
    private String hostAddr;
    private String sessionId;

    /**
    * contains the date and time stamp for a submitted request that is being
    * serviced.
    */
    private Date date;

    /**
     * All fields start null. Nothing here requires them to be set.
     */
    public Trace()
    {
    }

    /**
    * Sets the host name of the machine that submitted the request that is
    * being traced.
    */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
    * Returns the host name of the machine that submitted the request that is
    * being traced.
    */
    public String getHostName()
    {
        return hostName;
    }

    /**
    * Sets the host address of the machine that submitted the request that is
    * being traced.
    */
    public void setHostAddr(String hostAddr)
    {
        this.hostAddr = hostAddr;
    }

    /**
    * Returns the host address of the machine that submitted the request that is
    * being traced.
    */
    public String getHostAddr()
    {
        return hostAddr;
    }

    /**
    * Sets the Person bean of the user that submitted the request that is
    * being traced.
    */
    public void setPerson(Person person)
    {
        this.person = person;
    }

    /**
    * Returns the Person bean of the user that submitted the request that is
    * being traced.
    */
    public Person getPerson()
    {
        return person;
    }

    /**
    * Sets the session id associated with the request that is
    * being traced.
    */
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
    * Returns the session id associated with the request that is
    * being traced.
    */
    public String getSessionId()
    {
        return sessionId;
    }

    /**
    * Sets the date of the request that is being traced. 
    */
    public void setDate(Date date)
    {
        // The Date is stored by reference, so later changes to the caller's Date show through
        // here.
        this.date = date;
    }

    /**
    * Returns the date of the request that is being traced. 
    */
    public Date getDate()
    {
        return date;
    }
}

/*
 * Named group holding subgroups and persons, each kept in an insertion-ordered set that is created
 * on the first add. Duplicates are dropped by equals, which for Person compares ids.
 */
package com.telrevia.admin.web.user;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

public class Group implements Serializable
{
	private String groupName;
    	private Collection subGroups;
        private Collection persons;

    public Group()
    {
    }

    public Group(String groupName)
    {
        setGroupName(groupName);
    }

	public void setGroupName(String groupName)
	{
		this.groupName=groupName;
	}


	public String getGroupName()
	{
		return groupName;
	}
    public Group[] getSubGroups()
    {

        // Before the first addSubGroup this returns null, not an empty array; getPersons does the
        // same and returns Object[] whose elements are the added Person objects.
        if (subGroups==null)
        {
            return null;

        }
        return (Group[])subGroups.toArray(new Group[subGroups.size()]);

    }
    public void addSubGroup(Group group)
    	{
        if (subGroups==null)
        {
            subGroups=new LinkedHashSet();
        }

        subGroups.add(group);
    }
     public Object[] getPersons()
    {

        if (persons==null)
        {
            return null;

        }
        return persons.toArray();

    }
    public void addPerson(Person person)
	{
        if (persons==null)
        {
            persons=new LinkedHashSet();
        }

        persons.add(person);
    }
}

/*
 * Serializable bean for a person's id, names, middle initial, Address and Account, whose equality
 * and hash code depend only on the person id.
 */
package com.telrevia.admin.web.user;

import java.io.Serializable;

public class Person implements Serializable
{
	private String person_id;
	private String lname;
	private String fname;
	private String mi;
      private Address address;
      private Account account;
	
	/**
	 * Only this constructor creates an Address; the id constructor leaves it null, a case that
	 * setEmail and getEmail handle.
	 */
	public Person()
	{
      		address=new Address();
	}

      public Person(String person_id)
      {
        setPersonId(person_id);
      }
      


	public void setPersonId(String person_id)
	{
		this.person_id=person_id;
	}


	public String getPersonId()
	{
		return person_id;
	}

	public void setLastName(String lname)
	{
		this.lname=lname;
	}


	public String getLastName()
	{
		return lname;
	}

	public void setFirstName(String fname)
	{
		this.fname=fname;
	}


	public String getFirstName()
	{
		return fname;
	}

	public void setMiddleInitial(String mi)
	{
		this.mi=mi;
	}

	public String getMiddleInitial()
	{
		return mi;
	}


      public void setAccount(Account account)
      {
             this.account=account;
      }


      public Account getAccount()
      {
             return account;
      }

      /**
       * set email in Address object
       */
      public void setEmail(String email)
      {
          // The Address is created on demand so an email can be set on a person built without one.
          if (address==null) {
              address=new Address();
          }
          address.setEmail(email);
      }

      public String getEmail()
      {
          if (address==null) return null;
          return address.getEmail();
      }

      public void setAddress(Address address)
      {
             this.address=address;
      }


      public Address getAddress()
      {
             return address;
      }

      public String toString()
      {
          // The string form is just the id, which is null when unset.
          return person_id;
      }
     
   public int hashCode()
   {
      if (this.getPersonId()!=null) {
        return this.getPersonId().hashCode();
      } else {
        // Every person without an id hashes to -1.
        return -1;
      }
    }

    public boolean equals(Object obj2)
    {
	if ( !(obj2 instanceof Person)) {
		return false;
	}
	Person p2 = (Person)obj2;
        // Two distinct persons lacking an id never compare equal here, even with identical fields;
        // a LinkedHashSet such as Group's still keeps one entry per object, because it compares
        // references before calling equals.
        if (p2.getPersonId() == null) return false;
        if (this.getPersonId() == null) return false;
        return this.getPersonId().equals(p2.getPersonId());
    }
}

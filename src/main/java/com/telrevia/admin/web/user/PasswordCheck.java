package com.telrevia.admin.web.user;

import java.util.List;

/**
 * A class interface which checks a password.  If the password doesn't
 * meet certain standards, a PasswordError is returned to describe why
 * the password wasn't approved.
 */
public interface PasswordCheck
{
    /**
     * Returns the problems found with the password, one PasswordError each; an empty list means
     * the password passed this check.
     */
    public abstract List<PasswordError> check(String password);
}

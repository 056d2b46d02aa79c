/*
 * Checked exception with a fixed message and no further detail or cause.
 */
package com.telrevia.admin.web.user;

public class TooManyAddressLinesException extends Exception
{
    public TooManyAddressLinesException()
    {
        super ("TooManyAddressLinesException: ");
    }
}

/*
 * Holds values read from the mount property once, when the class loads: the servlet path, the
 * mount prefix and a fixed HTML navigation bar built from that prefix. Later changes to the
 * property do not affect these strings.
 */
package com.telrevia.majordomo;

import com.telrevia.env.Env;

public class MailUtil {

    public static String servletPath = Env.getProperty("mount");
    
    public static String mount = Env.getProperty("mount");

    protected static String bottomNavbar =
        "<a href='" + mount + "/Nav/'>Team Page</a> | " +
        "<a href='" + mount + "/user_admin?cmd=home'>Web Accounts</a> | " +
		"<a href='" + mount + "/maillist_admin?cmd=view-lists'>Mail Lists</a> | " +
		"<a href='" + mount + "/maillist_admin?cmd=view-users'>People</a> | " +
		"<a href='" + mount + "/maillist_admin?cmd=request-create-list'>Web-Enable Existing Majordomo List</a>";

	public static String getBottomNavbar() {
		return bottomNavbar;
	}
}

/*
 * Builds a map from person id to latest login time by scanning every file in an auth directory.
 * Each file's last-modified time counts as one login, and its "person-id" token, parsed by
 * TokenParser, names the owner. Files with a blank person id are skipped.
 */
package com.telrevia.admin.web.user;

import com.telrevia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FindLastLoginFromAuthPersistence
{
    private static Logger log=Log.getLogger(UserService.class);

    public FindLastLoginFromAuthPersistence()
    {
    }

    public Map<String, Date> getMostRecentLoginDate(String authDirName)
    throws IOException
    {
        File authDir=new File(authDirName);
        File[] authFiles=authDir.listFiles();
        log.debug("num authFiles="+authFiles.length);

        Map<String, Date> mostRecentLogins=new HashMap<String, Date>();

        Map<String, String> authMap;
        for (File file : authFiles) {
            // lastModified yields 0 when the time cannot be read, which becomes the epoch.
            Date thisLoginDate=new Date(file.lastModified());
            authMap=new TokenParser().parse(file);
            String personId=authMap.get("person-id");
            if (StringUtil.blank(personId)) {
                log.debug("personId is blank, skipping");
            } else {
                Date mostRecentLoginDate=mostRecentLogins.get(personId);
                if (mostRecentLoginDate==null) {
                    mostRecentLogins.put(personId, thisLoginDate);
                } else {
                    // Only a strictly later time replaces the stored one; for logins at 10:00 and
                    // then 09:00 the entry stays at 10:00, and an equal time leaves it unchanged.
                    if (mostRecentLoginDate.before(thisLoginDate)) {
                        mostRecentLogins.put(personId, thisLoginDate);
                    }
                }
            }
        }

        log.debug("about to return mostRecentLogins");
        return mostRecentLogins;
    }
}

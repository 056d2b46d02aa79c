/*
 * Raises UserPermissionEvent and keeps the listeners added and removed here.
 */
package com.telrevia.admin.web.user;

public interface UserPermissionEventSource
{
    public void registerListener(UserPermissionEventListener l);

    public void unregisterListener(UserPermissionEventListener l);
}

/*
 * Callback that receives a UserPermissionEvent from a source.
 */
package com.telrevia.admin.web.user;

public interface UserPermissionEventListener
{
    public void onEvent(UserPermissionEvent event);
}

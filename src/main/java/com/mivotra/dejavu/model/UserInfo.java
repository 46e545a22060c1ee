/*
 * Basic user profile: an id, an avatar, a name and a recently-registered flag.
 */
package com.mivotra.dejavu.model;

public class UserInfo {
    public String id;

    public String avatar;

    public String name;

    public boolean isRecentlyRegistered;
}

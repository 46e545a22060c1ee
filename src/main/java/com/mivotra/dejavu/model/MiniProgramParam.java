package com.mivotra.dejavu.model;

import d2.c_2;

public class MiniProgramParam {
    @c_2("userName")
    public String username;

    @c_2("path")
    public String miniProgramPath;

    /**
     * Integer rather than int, so an absent value stays null instead of becoming 0.
     */
    @c_2("WXMiniProgramType")
    public Integer miniProgramType;
}

/*
 * Parameters for opening a mini program; Gson maps the JSON keys "userName", "path" and
 * "WXMiniProgramType" onto these fields.
 */
package com.mivotra.dejavu.model;

import com.google.gson.annotations.SerializedName;

public class MiniProgramParam {
    @SerializedName("userName")
    public String username;

    @SerializedName("path")
    public String miniProgramPath;

    @SerializedName("WXMiniProgramType")
    public Integer miniProgramType;
}

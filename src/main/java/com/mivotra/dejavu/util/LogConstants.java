/*
 * Tag strings that group log lines for page flow, API requests and auth number.
 */
package com.mivotra.dejavu.util;

public class LogConstants {
    public static String pageFlowTag = "PageFlow";
    public static String apiRequestTag = "ApiRequest";
    public static String authNumberTag = "AuthNumber";
}

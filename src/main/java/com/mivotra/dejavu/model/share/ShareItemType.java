/*
 * Lists the three kinds of content a ShareItem can carry.
 */
package com.mivotra.dejavu.model.share;

public enum ShareItemType {
    miniProgram,
    image,
    webpage
}

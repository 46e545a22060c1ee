/*
 * Bar colour choices used by the statusBarColor fields: white, black or auto.
 */
package com.mivotra.dejavu.model;

public enum BarColor {
    white, black, auto
}

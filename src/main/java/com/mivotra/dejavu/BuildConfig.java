package com.mivotra.dejavu;

public final class BuildConfig {

  public static final Boolean DEBUG = Boolean.FALSE;

}

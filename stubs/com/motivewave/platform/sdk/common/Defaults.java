package com.motivewave.platform.sdk.common;

/** Stand-in for the host's SDK: the defaults the host hands to a study's initialize. Holds nothing here. */
public class Defaults {
}

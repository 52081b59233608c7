/*
 * Runtime-retained class annotation read back by reflection; no element has a default, so each
 * must be set.
 */
package com.motivewave.platform.sdk.study;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host's SDK: the annotation by which the host finds and lists a study. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StudyHeader {
    String namespace();
    String id();
    String name();
    String desc();
    String menu();
    boolean overlay();
    boolean strategy();
    boolean autoEntry();
    boolean manualEntry();
    boolean showTradeOptions();
    boolean supportsLongShort();
    boolean supportsUseAccountPosition();
    boolean requiresUseAccountPosition();
    boolean supportsPosition();
    boolean supportsEntryPrice();
    boolean supportsCurrentPL();
    boolean supportsTotalPL();
    boolean supportsRealizedPL();
    boolean supportsUnrealizedPL();
    boolean supportsRiskRatio();
    boolean supportsStopPL();
    boolean supportsTargetPL();
    boolean supportsEnterOnActivate();
    boolean supportsCloseOnDeactivate();
}

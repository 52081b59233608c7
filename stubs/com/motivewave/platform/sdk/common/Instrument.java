package com.motivewave.platform.sdk.common;

/** Stand-in for the host's SDK: the chart's instrument, with only what RecapSidecar calls. */
public interface Instrument {
    String getSymbol();

    float getLastPrice();

    /** Time of the last trade, epoch milliseconds. */
    long getLastTimestamp();
}

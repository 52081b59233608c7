package com.motivewave.platform.sdk.order_mgmt;

import com.motivewave.platform.sdk.common.Instrument;

/** Stand-in for the host's SDK: the account view the host hands to a strategy, with only what RecapSidecar calls. */
public interface OrderContext {
    Instrument getInstrument();

    /** Net position of the account in the instrument: positive long, negative short, 0 flat. */
    int getAccountPosition(Instrument instrument);

    /** Average entry price of the open position; NaN when the broker gives none. */
    float getAccountAvgEntryPrice(Instrument instrument);

    /** Epoch milliseconds. */
    long getCurrentTime();
}

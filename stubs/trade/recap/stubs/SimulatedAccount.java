package trade.recap.stubs;

import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.order_mgmt.OrderContext;

/**
 * Stand-in for the host's side: a simulated account holding one instrument, the chart's, which
 * serves as both the OrderContext and the Instrument the host hands to RecapSidecar.
 */
public class SimulatedAccount implements OrderContext, Instrument {
    private final String symbol;
    private volatile int net;
    private volatile float lastPrice;
    private volatile long lastTimestamp;
    private volatile float avgEntryPrice = Float.NaN;

    public SimulatedAccount(String symbol) {
        this.symbol = symbol;
    }

    /** Sets the account's net position, the last price and average entry price (NaN: none), traded now. */
    public void set(int net, float lastPrice, float avgEntryPrice) {
        this.lastTimestamp = System.currentTimeMillis();
        this.lastPrice = lastPrice;
        this.avgEntryPrice = avgEntryPrice;
        this.net = net;
    }

    @Override public Instrument getInstrument() { return this; }
    /**
     * Ignores the instrument given and returns the one net. The host's OrderContext answers per
     * instrument.
     */
    @Override public int getAccountPosition(Instrument instrument) { return net; }
    @Override public float getAccountAvgEntryPrice(Instrument instrument) { return avgEntryPrice; }
    @Override public long getCurrentTime() { return System.currentTimeMillis(); }
    @Override public String getSymbol() { return symbol; }
    @Override public float getLastPrice() { return lastPrice; }
    @Override public long getLastTimestamp() { return lastTimestamp; }
}

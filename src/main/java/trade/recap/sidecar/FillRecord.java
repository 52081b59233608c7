package trade.recap.sidecar;

/** Mutable, plain-data carrier for one fill (the per-fill record the builders take). Public
 *  fields, pure JDK. */
public final class FillRecord {
    public String fillId;
    public String instrument;
    public String account;
    public String side;       // "buy" / "sell"
    /**
     * Always positive; the direction lives in side, so a net move from 3 to 1 becomes side "sell"
     * with size 2.
     */
    public long   size;       // absolute
    public double price;
    public String timestamp;  // RFC3339 UTC
}

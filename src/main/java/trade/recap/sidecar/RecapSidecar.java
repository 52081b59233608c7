package trade.recap.sidecar;

import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.order_mgmt.OrderContext;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Recap sidecar for MotiveWave. Thin glue that derives fills from the account position delta of
 * the activated instrument and POSTs them to the local Recap app (POST /v1/fills) for automatic
 * trade clipping.
 *
 * Pure logic (symbol normalization, JSON building/parsing, response classification) lives in
 * {@link RecapSidecarCore}. This class holds the SDK wiring: activate/deactivate callbacks, a
 * background worker that sends queued posts, and a timer thread that polls the account position.
 *
 * Trades are derived from the instrument's account position (net long/short quantity): each net
 * change is turned into one synthesized fill whose side follows the sign of the delta.
 */
@StudyHeader(
    namespace = "trade.recap",
    id = "RECAP_SIDECAR",
    name = "Recap Sidecar",
    desc = "Passively forwards your MotiveWave account trades to the local Recap app (POST /v1/fills) for automatic trade clipping. Attach to a chart and activate — no trade panel, no interaction. Configure via %LOCALAPPDATA%\\Recap\\sidecar-motivewave.config.json.",
    menu = "Recap",
    overlay = true,
    strategy = true,
    autoEntry = true,
    manualEntry = false,
    showTradeOptions = false,
    supportsLongShort = false,
    supportsUseAccountPosition = true,
    requiresUseAccountPosition = false,
    supportsPosition = false,
    supportsEntryPrice = false,
    supportsCurrentPL = false,
    supportsTotalPL = false,
    supportsRealizedPL = false,
    supportsUnrealizedPL = false,
    supportsRiskRatio = false,
    supportsStopPL = false,
    supportsTargetPL = false,
    supportsEnterOnActivate = false,
    supportsCloseOnDeactivate = false)
public class RecapSidecar extends Study {


    /**
     * Sent in the X-Recap-Sidecar header of every post as "motivewave/" plus this value.
     */
    private static final String SIDECAR_VERSION = "1.2.2";

    /**
     * Used only when neither base_url_override nor sidecar.json supplies a base URL; a missing
     * token still blocks sending.
     */
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765";

    /**
     * Serves as both the connect timeout and the per-request timeout, so one stalled send can hold
     * the worker for up to 15 seconds.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Wait between retries of the same post; sleepInterruptible sleeps it in 100 ms slices so a
     * stop ends it early.
     */
    private static final long RETRY_BACKOFF_MS = 3000;
    /**
     * Two equal samples are needed before a change counts, so a position change is seen after
     * about 800 to 1200 ms.
     */
    private static final long POLL_INTERVAL_MS = 400;

    /**
     * Shared by every instance; built once when the class loads and never closed.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(REQUEST_TIMEOUT)
        .build();

    // ---- config fields, loaded from sidecar-motivewave.config.json at activate ----
    private boolean enabled = true;
    private String baseUrlOverride = "";
    private String tokenOverride = "";
    private boolean forwardExisting = false;
    private String accountFilter = "";
    private boolean normalizeSymbol = true;
    private boolean verbose = true;
    private String accountLabel = "MotiveWave";

    // ---- runtime state ----
    private volatile boolean running = false;
    private boolean started = false;          // guarded by stateLock
    private Thread worker;
    private Thread pollThread;
    private BlockingQueue<PendingPost> queue;

    // Reconciliation state, keyed by "account|symbol"
    private final Set<String> seenFillIds = new HashSet<>();          // ids of synthesized fills
    /**
     * A key is absent until its first stable sample, and pollAccountPosition relies on that to
     * tell first capture from a later change.
     */
    private final Map<String, Long> lastNet = new HashMap<>();       // key -> last forwarded net
    /**
     * Holds the newest raw sample whether or not it was confirmed; a value becomes stable only
     * when it matches the sample before it.
     */
    private final Map<String, Long> lastRawNet = new HashMap<>();    // key -> last raw net (debounce)

    // Lock for started, seenFillIds, lastNet, lastRawNet and fillSeq.
    private final Object stateLock = new Object();

    // Internal diagnostic log at %LOCALAPPDATA%\Recap\logs\sidecar-motivewave.log; lines are
    // UTC-timestamped and appended.
    private final Object logLock = new Object();
    /**
     * Stays null before the first start, and appendToLogFile skips writing while it is null or
     * empty.
     */
    private String logFilePath;                       // resolved once at activate; reused every append

    // ---- timer-polling state (see pollLoop/pollAccountPosition) ----
    private volatile long lastHeartbeatMs = 0;        // heartbeat rate-limit (1/min)
    private volatile OrderContext activeCtx;          // captured at onActivate; cleared at onDeactivate
    /**
     * Never reset between activations, but sessionToken changes at each start, so ids still differ
     * across sessions.
     */
    private long fillSeq = 0;                  // synthesized fill id counter; guarded by stateLock

    /**
     * Written in start() before the threads start, so both threads read the new value.
     */
    private String sessionToken = "";

    // ---- pending outbound post (queued in an unbounded FIFO, sent by the worker) ----
    private static final class PendingPost {
        String path;
        String json;
        /**
         * Used only in log lines; the bearer token is never placed in it.
         */
        String label;   // human-readable summary for logs (path + symbol/side/qty/net, no secret)
    }

    // =====================================================================
    // SDK lifecycle
    // =====================================================================

    @Override
    public void initialize(Defaults defaults) {
        // No GUI settings: all options come from the config file.
        createSD().addTab("General");
        // Both calls are needed by the SDK even though the settings tab holds no controls.
        createRD();
    }

    @Override
    public void onActivate(OrderContext ctx) {
        // Runs before the null and enabled checks, so threads start even when ctx is null; the
        // poll thread then idles.
        start();
        // Keeps deactivation from closing the account position; wrapped because the call may throw
        // and must not stop activation.
        try { setVetoCloseOnDeactivate(true); } catch (Throwable ignored) {}
        if (!enabled || ctx == null) return;
        // Set last, after start() has built the queue, so the poll thread never sees a context
        // before the queue exists.
        activeCtx = ctx;             // signal activation to the poll thread
    }

    @Override
    public void onDeactivate(OrderContext ctx) {
        // Cleared before stop() so the poll thread drops this context even if the join below times
        // out.
        activeCtx = null;            // poll thread idles on null
        stop();
    }

    // =====================================================================
    // Start / stop and timer polling
    // =====================================================================

    private void start() {
        synchronized (stateLock) {
            // A repeated activate without a deactivate returns here, so a second worker and poll
            // thread are never started.
            if (started) return;
            started = true;
        }
        try {
            // Internal diagnostic log file; appendToLogFile no-ops on an empty path.
            logFilePath = buildLocalAppDataPath("logs" + File.separator + "sidecar-motivewave.log");

            // A missing config file is fine: the built-in defaults hold.
            loadConfig();
            // When disabled, started stays true and running stays false, so no threads exist and a
            // later activate returns early until stop().
            if (!enabled) {
                logNotable("Recap: disabled via config; not forwarding fills.");
                return;
            }

            // Must be set before the threads start; both loops exit at once if they see it false.
            running = true;
            // Per-activation token so synthesized fill ids differ between sessions.
            sessionToken = Long.toString(System.currentTimeMillis());
            // Unbounded, so enqueue never blocks the poll thread; posts pile up while Recap is
            // unreachable.
            queue = new LinkedBlockingQueue<>();

            worker = new Thread(this::workerLoop, "RecapSidecarWorker");
            worker.setDaemon(true);
            worker.start();

            // Timer-driven account-position poll -> pollAccountPosition.
            pollThread = new Thread(this::pollLoop, "RecapSidecarPoll");
            pollThread.setDaemon(true);
            pollThread.start();

            // Record the resolved config to the log.
            String endpoint = baseUrlOverride.length() > 0 ? baseUrlOverride
                : RecapSidecarCore.extractJsonStringField(readDiscoveryFile(), "base_url");
            // Only a log string; the real endpoint is resolved again on each send.
            if (endpoint == null || endpoint.length() == 0)
                endpoint = "(none: sidecar.json not found - is Recap running?)";
            logNotable("Recap: initialized. forward-existing=" + (forwardExisting ? "Yes" : "No")
                + "; account-filter=" + (accountFilter.length() > 0 ? "'" + accountFilter + "'" : "(all)")
                + "; endpoint=" + endpoint);
        } catch (Throwable t) {
            // getMessage() can be null, so this line may read "failed to start: null".
            logNotable("Recap: failed to start: " + t.getMessage());
        }
    }

    /**
     * Timer-driven account-position poll: every POLL_INTERVAL_MS, poll the activated instrument.
     * Exits when running flips false (stop() interrupts). Per-iteration try/catch keeps one bad
     * poll from killing the thread. Skips while activeCtx is null (deactivated).
     */
    private void pollLoop() {
        while (running) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // stop() interrupted the poll thread -- exit cleanly so stop()'s join() returns.
                if (!running) break;
                // A stray interrupt while still running is ignored and the loop keeps polling.
                continue;
            }
            OrderContext ctx = activeCtx;
            if (ctx == null) continue;                                    // not activated -> idle
            try {
                // The context is read once per pass into a local, so a deactivate mid-poll cannot
                // make it null partway through.
                pollAccountPosition(ctx, "timer");
            } catch (Throwable t) {
                logNotable("Recap: timer poll error: " + t.getMessage());
            }
        }
    }

    /** Stops both threads and reports posts still queued; always clears the started flag. */
    private void stop() {
        try {
            running = false;
            // The null checks cover a deactivate after a disabled start, when no threads were
            // created.
            if (pollThread != null) {
                try { pollThread.interrupt(); } catch (Throwable ignored) {}
                // Joins are bounded, so a thread stuck in a send cannot hang deactivation past
                // about 7 seconds.
                try { pollThread.join(2000); } catch (Throwable ignored) {}
            }
            if (worker != null) {
                try { worker.interrupt(); } catch (Throwable ignored) {}
                try { worker.join(5000); } catch (Throwable ignored) {}
            }
            // The queue is not cleared here; the next start replaces it, so these posts are
            // dropped.
            int unsent = queue != null ? queue.size() : 0;
            if (unsent > 0) {
                logNotable("Recap: deactivated with " + unsent
                        + " unsent post(s) still queued; these were not forwarded (was Recap reachable?).");
            }
        } catch (Throwable t) {
            logNotable("Recap: error during deactivate: " + t.getMessage());
        } finally {
            synchronized (stateLock) {
                started = false;
            }
        }
    }

    /**
     * Reconcile the account net position of the polled instrument. A raw net is acted on only once
     * it holds the same value on two consecutive polls. The first stable value becomes the baseline
     * (optionally forwarded as a catch-up fill plus a position snapshot when non-flat); later changes
     * versus the last forwarded net are forwarded as one synthesized fill.
     */
    private void pollAccountPosition(OrderContext ctx, String initiator) {
        // The poll thread only runs when enabled is true at start, so this catches only a change
        // made after that.
        if (!enabled) return;                        // defensive
        Instrument inst = ctx.getInstrument();
        String symbol = symbolOf(inst);
        if (inst == null || symbol.length() == 0) return;
        String account = accountLabel;
        // The account compared is the configured label, not one read from the broker, so a filter
        // that differs from the label blocks every poll.
        if (accountFilter.length() > 0 && !accountFilter.equals(account)) return;

        // Key by "account|symbol" so the same contract in two accounts keeps separate nets.
        long netPos = ctx.getAccountPosition(inst);
        String posKey = account + "|" + symbol;
        long hbNow = System.currentTimeMillis();
        // lastHeartbeatMs begins at 0, so the first poll after load always writes a heartbeat.
        if (hbNow - lastHeartbeatMs >= 60_000L) {        // rate-limited to 1/min
            lastHeartbeatMs = hbNow;
            appendToLogFile("Recap: poll alive (" + initiator + ") " + symbol
                    + " accountPos=" + netPos);
        }

        boolean firstCapture;
        long prevLast;
        synchronized (stateLock) {
            // Always records the newest sample before returning, so a value seen once and then
            // changed starts a fresh check; 2,3,3 confirms 3 on the third poll.
            Long prevRaw = lastRawNet.put(posKey, netPos);
            boolean stable = (prevRaw != null && prevRaw == netPos);
            if (!stable) return;                     // 1st sample of a candidate change -> confirm next poll
            Long prevLastBoxed = lastNet.get(posKey);
            firstCapture = prevLastBoxed == null;
            // On first capture the previous net is taken as flat, so a catch-up fill for a net of
            // -2 becomes sell 2.
            prevLast = firstCapture ? 0L : prevLastBoxed;
            if (!firstCapture && prevLast == netPos) return;   // position unchanged -> no forward
            // Updated under the lock before the post is queued, so a fill later skipped for lack
            // of a price is not retried and the next delta is taken from this value.
            lastNet.put(posKey, netPos);
        }
        if (firstCapture) {
            // Existing position at first capture: optionally forward it as one catch-up fill.
            if (forwardExisting && netPos != 0L)
                synthesizeFill(inst, symbol, account, prevLast, netPos);
            // The snapshot is sent for any non-flat first position whatever forward_existing says;
            // a flat start sends nothing.
            if (netPos != 0L)
                enqueuePositionSnapshot(ctx, inst, account, symbol, netPos);
            return;
        }
        if (netPos != prevLast)
            synthesizeFill(inst, symbol, account, prevLast, netPos);
    }

    private void synthesizeFill(Instrument inst, String symbol, String account, long previousNet, long currentNet) {
        long delta = currentNet - previousNet;
        if (delta == 0L) return;
        String side = delta > 0 ? "buy" : "sell";
        long size = Math.abs(delta);

        // The fill is priced at the instrument's last trade price when it is built, not at the
        // broker's execution price.
        float lastPrice = inst.getLastPrice();
        if (Float.isNaN(lastPrice) || Float.isInfinite(lastPrice) || lastPrice <= 0.0f) {
            // Never a placeholder price: a fill without a usable last price is discarded.
            logNotable("Recap: skipping synthesized fill (last price '" + lastPrice + "' unusable) for " + symbol + ".");
            return;
        }
        double price = RecapSidecarCore.floatToJsonDouble(lastPrice);
        // Stamped with the instrument's last-trade time rather than the time the change was seen.
        String ts = RecapSidecarCore.formatRfc3339Utc(inst.getLastTimestamp());

        String fillId;
        synchronized (stateLock) {
            // For example "MW:<session>:<symbol>:7". The counter is shared by all symbols, so ids
            // count up across instruments.
            fillId = "MW:" + sessionToken + ":" + symbol + ":" + (++fillSeq);
            seenFillIds.add(fillId);
        }

        FillRecord rec = new FillRecord();
        rec.fillId = fillId;
        rec.instrument = symbol;
        rec.account = account;
        rec.side = side;
        rec.size = size;
        rec.price = price;
        rec.timestamp = ts;

        PendingPost pp = new PendingPost();
        pp.path = "/v1/fills";
        pp.json = RecapSidecarCore.buildFillJson(rec);
        pp.label = "fill " + symbol + " " + side + " " + size
                + " @ " + RecapSidecarCore.formatJsonNumber(price) + " (net "
                + previousNet + "->" + currentNet + ", ts=" + ts + ")";
        logVerbose("Recap: queuing " + pp.label);   // chart Output only when verbose (file always)
        enqueue(pp);
    }

    /** Queue a /v1/position snapshot; the average entry price is sent as 0 when unavailable. */
    private void enqueuePositionSnapshot(OrderContext ctx, Instrument inst, String account, String symbol, long netPos) {
        // Zero is both the flat value and the "no average" value; the log line below tells the two
        // apart.
        double avgPrice = 0.0;
        if (netPos != 0L) {
            float brokerAvg = ctx.getAccountAvgEntryPrice(inst);
            // Written as !(brokerAvg <= 0) so that NaN, already handled above, and every
            // non-positive value send 0.
            if (!Float.isNaN(brokerAvg) && !Float.isInfinite(brokerAvg) && !(brokerAvg <= 0.0f)) {
                avgPrice = RecapSidecarCore.floatToJsonDouble(brokerAvg);
            } else {
                logNotable("Recap: position snapshot for " + symbol + " sent without avg (broker avg '"
                        + brokerAvg + "' unavailable).");
            }
        }
        // Snapshots take the context's current time, while fills take the last-trade time.
        String ts = RecapSidecarCore.formatRfc3339Utc(ctx.getCurrentTime());
        PendingPost pp = new PendingPost();
        pp.path = "/v1/position";
        pp.json = RecapSidecarCore.buildPositionJson(account, symbol, netPos, avgPrice, ts);
        pp.label = "position snapshot " + symbol + " net=" + netPos
                + " avg=" + RecapSidecarCore.formatJsonNumber(avgPrice) + " (ts=" + ts + ")";
        logVerbose("Recap: queuing " + pp.label);
        enqueue(pp);
    }

    private String symbolOf(Instrument inst) {
        if (inst == null) return "";
        String symbol = inst.getSymbol();
        if (symbol == null) symbol = "";
        // The normalized symbol is also part of the position key and the fill id, so changing
        // normalize_symbol starts fresh keys.
        return normalizeSymbol ? RecapSidecarCore.normalizeFuturesSymbol(symbol) : symbol;
    }

    private void enqueue(PendingPost pp) {
        try {
            // Queue is null before the first enabled start; posts made then are silently dropped.
            if (queue != null) queue.add(pp);
        } catch (Throwable t) {
            logNotable("Recap: failed to enqueue " + pp.path + ": " + t.getMessage());
        }
    }

    private void workerLoop() {
        while (running) {
            PendingPost pp;
            try {
                // The bounded wait lets the loop see running turn false within half a second when
                // nothing is queued.
                pp = queue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // stop() interrupted us -- exit cleanly so its join() returns.
                if (!running) break;
                continue;
            }
            if (pp == null) continue;
            // A post is retried until it is accepted, rejected as invalid, or the sidecar stops,
            // and it blocks every later post in FIFO order until then.
            while (running) {
                SendOutcome outcome = trySend(pp);
                if (outcome == SendOutcome.ACCEPTED) {
                    logVerbose("Recap: accepted  " + pp.label);
                    break;
                }
                if (outcome == SendOutcome.INVALID_FILL) {
                    logNotable("Recap: rejected as invalid; skipping  " + pp.label);
                    break;
                }
                if (outcome == SendOutcome.UNAUTHORIZED) {
                    // No separate re-read happens here; the next trySend reads sidecar.json again,
                    // which picks up a new token.
                    logNotable("Recap: 401 unauthorized (token rejected); re-reading sidecar.json and retrying.");
                } else {
                    logNotable("Recap: transient error; will retry  " + pp.label);
                }
                // A false result means stopping; the inner loop breaks and the outer check on
                // running ends the worker, leaving this post unsent.
                if (!sleepInterruptible(RETRY_BACKOFF_MS)) break;
            }
        }
    }

    private SendOutcome trySend(PendingPost pp) {
        // re-read the discovery file per send; never cache the token.
        String[] endpoint = resolveEndpoint();
        String baseUrl = endpoint[0], token = endpoint[1];
        if (token == null || token.length() == 0) {
            logNotable("Recap: no token (sidecar.json missing and no override). Is Recap running? Not sending yet.");
            // Counted as transient so the post stays at the head and is retried after the backoff.
            return SendOutcome.TRANSIENT_ERROR;
        }
        try {
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + pp.path))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .header("X-Recap-Sidecar", "motivewave/" + SIDECAR_VERSION)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(pp.json, StandardCharsets.UTF_8))
                .build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // The outcome comes only from the response body; the HTTP status code is not checked
            // here.
            return RecapSidecarCore.classifyResponse(resp.body());
        } catch (IOException e) {
            return SendOutcome.TRANSIENT_ERROR;   // endpoint unavailable / timeout -> retried
        } catch (InterruptedException e) {
            return SendOutcome.TRANSIENT_ERROR;   // stop() interrupted us -> workerLoop exits via !running; never classified ACCEPTED
        } catch (Throwable t) {
            return SendOutcome.TRANSIENT_ERROR;
        }
    }

    /** Resolve {base_url, token} each call: honor explicit overrides, falling back to sidecar.json
     *  (re-read EVERY call). */
    private String[] resolveEndpoint() {
        String base = baseUrlOverride, token = tokenOverride;
        if (base.length() == 0 || token.length() == 0) {
            String discovery = readDiscoveryFile();   // re-read EVERY send
            if (base.length() == 0) {
                base = RecapSidecarCore.extractJsonStringField(discovery, "base_url");
                // sidecar.json may hold base_url while the token comes from token_override, or the
                // reverse; each field falls back on its own.
                if (base.length() == 0) base = DEFAULT_BASE_URL;
            }
            if (token.length() == 0) token = RecapSidecarCore.extractJsonStringField(discovery, "token");
        }
        return new String[] { base, token };
    }

    // =====================================================================
    // Settings from %LOCALAPPDATA%\Recap\sidecar-motivewave.config.json. Keys are snake_case
    // mirrors of the fields.
    // =====================================================================

    /**
     * Load settings from sidecar-motivewave.config.json once at activate. A missing file is not an
     * error -- the built-in defaults already in effect hold and nothing is created.
     */
    private void loadConfig() {
        // An unset LOCALAPPDATA gives an empty path, which readFileSafe turns into "", so the
        // defaults hold.
        String json = readFileSafe(buildLocalAppDataPath("sidecar-motivewave.config.json"));
        if (json == null || json.length() == 0) {
            // Missing/unreadable -> built-in defaults hold.
            return;
        }
        // Bool keys fall back to the current value when absent; the string override keys below are
        // taken as returned, so an absent key clears a value set by an earlier load.
        enabled = RecapSidecarCore.extractJsonBoolField(json, "enabled", enabled);
        forwardExisting = RecapSidecarCore.extractJsonBoolField(json, "forward_existing", forwardExisting);
        normalizeSymbol = RecapSidecarCore.extractJsonBoolField(json, "normalize_symbol", normalizeSymbol);
        verbose = RecapSidecarCore.extractJsonBoolField(json, "verbose", verbose);
        baseUrlOverride = RecapSidecarCore.extractJsonStringField(json, "base_url_override");
        tokenOverride = RecapSidecarCore.extractJsonStringField(json, "token_override");
        accountFilter = RecapSidecarCore.extractJsonStringField(json, "account_filter");
        String acc = RecapSidecarCore.extractJsonStringField(json, "account_label");
        // An empty or missing label keeps the previous label.
        if (acc.length() > 0) accountLabel = acc;
    }


    /** The shared sidecar.json discovery/token file ({@code <root>\sidecar.json}, source of
     *  base_url/token). Read-only -- the sidecar never writes it. */
    private static String readDiscoveryFile() {
        return readFileSafe(buildLocalAppDataPath("sidecar.json"));
    }

    /** Resolve a Recap-root-relative path under %LOCALAPPDATA%\Recap. Returns "" when LOCALAPPDATA is
     *  unset (callers treat "" as no-file/defaults). Single source for the Recap root path. */
    private static String buildLocalAppDataPath(String relative) {
        String appdata = System.getenv("LOCALAPPDATA");
        if (appdata == null || appdata.length() == 0) return "";
        return appdata + File.separator + "Recap" + File.separator + relative;
    }

    private static String readFileSafe(String path) {
        try {
            if (path == null || path.length() == 0) return "";
            File f = new File(path);
            if (!f.exists()) return "";
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    // =====================================================================
    // Internal diagnostic log file. Always on: queued/accepted/rejected posts, errors and the
    // resolved config land here with UTC timestamps.
    // =====================================================================

    private static final DateTimeFormatter LOG_STAMP =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);

    /** Notable, operator-visible events: ALWAYS chart Output + always file. Health, config, all outcomes. */
    private void logNotable(String message) {
        // info() is called from the worker and poll threads too; a failure there must not stop the
        // file write.
        try { info(message); } catch (Throwable ignored) {}   // chart Output -- ALWAYS
        appendToLogFile(message);                            //                   + always the internal file
    }

    /** Routine per-call diagnostics: ALWAYS file; chart Output ONLY when "verbose" is on. */
    private void logVerbose(String message) {
        if (verbose) {
            try { debug(message); } catch (Throwable ignored) {}   // chart Output -- only when verbose
        }
        appendToLogFile(message);                                  //                   + always the internal file
    }

    /**
     * Append one UTC-timestamped line under a single lock (multi-thread safe); never throws. The
     * path is resolved once at activate.
     */
    private void appendToLogFile(String message) {
        String path = logFilePath;
        if (path == null || path.length() == 0) return;
        try {
            synchronized (logLock) {
                File f = new File(path);
                File dir = f.getParentFile();
                // Creates the logs folder on first write, since nothing else creates the Recap
                // folder.
                if (dir != null && !dir.exists()) dir.mkdirs();
                String line = LOG_STAMP.format(Instant.now().atOffset(ZoneOffset.UTC)) + "  " + message + System.lineSeparator();
                // The file is opened and closed for each line, so no handle stays open after
                // deactivation.
                try (OutputStream os = new FileOutputStream(f, true)) {   // plain append
                    os.write(line.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable ignored) {
            // never block / never throw from the diagnostic log
        }
    }

    /** Sleep in small slices so stop() can interrupt promptly by just flipping the flag. */
    private boolean sleepInterruptible(long ms) {
        long left = ms;
        while (left > 0) {
            if (!running) return false;
            long step = Math.min(100, left);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                // An interrupt does not resume the sleep; while still running the caller retries
                // at once.
                return running; // interrupted: exit only if we're stopping
            }
            left -= step;
        }
        return running;
    }

    private static boolean notBlank(String s) { return s != null && s.length() > 0; }
}

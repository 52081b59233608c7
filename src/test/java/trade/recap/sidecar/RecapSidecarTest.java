/*
 * Drives RecapSidecar end to end, playing the host's part. Before each test, RecapApp starts on a
 * free port and writes sidecar.json under LOCALAPPDATA. Each test then optionally writes the
 * plug-in's config file, sets the simulated account, and initializes and activates the plug-in.
 * Assertions poll for up to ten seconds for posts the app recorded or for lines in the plug-in's
 * log file. After each test the plug-in is deactivated if `study` still holds it, and the server
 * is stopped.
 */
package trade.recap.sidecar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.study.StudyHeader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import trade.recap.stubs.RecapApp;
import trade.recap.stubs.SimulatedAccount;

/** The plug-in as the host joins it, posting to the app replacement on a free port. */
class RecapSidecarTest {
    /**
     * Same root as RecapApp.sidecarJson, so SIDECAR is the file start() writes. With LOCALAPPDATA
     * unset, Paths.get receives null and class initialization fails.
     */
    private static final Path ROOT = Paths.get(System.getenv("LOCALAPPDATA"), "Recap");
    /**
     * activate() writes a test's JSON config here. It is deleted before each test so the defaults
     * apply unless a test writes one.
     */
    private static final Path CONFIG = ROOT.resolve("sidecar-motivewave.config.json");
    private static final Path SIDECAR = ROOT.resolve("sidecar.json");
    /**
     * Deleted before each test so log() sees only this test's lines.
     */
    private static final Path LOG = ROOT.resolve("logs").resolve("sidecar-motivewave.log");

    /**
     * Symbol ESZ24 normalizes to "ES 12-24", the instrument most assertions expect.
     */
    private final SimulatedAccount account = new SimulatedAccount("ESZ24");
    private RecapApp app;
    /**
     * Non-null only while the plug-in is active; stopAll deactivates whatever is still held here.
     */
    private RecapSidecar study;

    @BeforeEach
    void startApp() throws IOException {
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(LOG);
        // Port 0 binds any free port and rewrites sidecar.json with a fresh token, undoing any
        // earlier test's deletion or edit.
        app = RecapApp.start(0);
    }

    @AfterEach
    void stopAll() {
        // Tests that deactivate on their own null this field, so onDeactivate never runs twice.
        if (study != null) study.onDeactivate(account);
        app.stop();
    }

    @Test
    void initializeCreatesGeneralTabAndRuntimeDescriptor() {
        // Reflection finds the header only because StudyHeader has RUNTIME retention.
        StudyHeader header = RecapSidecar.class.getAnnotation(StudyHeader.class);
        assertEquals("trade.recap", header.namespace());
        assertEquals("RECAP_SIDECAR", header.id());
        assertEquals("Recap", header.menu());
        RecapSidecar plugin = new RecapSidecar();
        plugin.initialize(new Defaults());
        assertEquals(List.of("General"), plugin.getSettingsDescriptor().getTabs());
        // Study's getters return null until createSD/createRD run, so these asserts show
        // initialize created both descriptors.
        assertNotNull(plugin.getRuntimeDescriptor());
    }

    @Test
    void activateSendsSnapshotThenOneFillPerChangeUntilDeactivated() throws Exception {
        // The account is long 1 on activation. One position snapshot is expected, carrying the
        // broker average 4499.5 rather than the last price, and no fill for the existing position.
        activate(null, 1, 4500.25f, 4499.5f);
        RecapApp.Post snapshot = awaitPosts(1).get(0);
        assertEquals("/v1/position", snapshot.path);
        JSONObject position = new JSONObject(snapshot.body);
        assertEquals("ES 12-24", position.getString("instrument"));
        assertEquals(1, position.getInt("net_position"));
        assertEquals(4499.5, position.getDouble("average_price"));
        assertTrue(study.isVetoCloseOnDeactivate());
        // (?m) lets ^ and $ match per line: a second-precision UTC stamp, two spaces, then the
        // message ending in the live base URL.
        assertTrue(Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ  Recap: initialized\\. .*endpoint="
            + Pattern.quote(app.baseUrl()) + "$").matcher(log()).find(), log());

        // Net goes from 1 to 3, so one buy of size 2 is expected at the last price, 4501, stamped
        // with the instrument's last trade time.
        account.set(3, 4501f, Float.NaN);
        RecapApp.Post post = awaitPosts(2).get(1);
        assertEquals("/v1/fills", post.path);
        assertEquals("motivewave/1.2.2", post.sidecarHeader);
        JSONObject fill = new JSONObject(post.body);
        // The shape makeFillId builds when no id is given, with both outer parts numeric here.
        assertTrue(fill.getString("fill_id").matches("MW:\\d+:ES 12-24:\\d+"), fill.getString("fill_id"));
        assertEquals("buy", fill.getString("side"));
        assertEquals(2, fill.getLong("size"));
        assertEquals(4501.0, fill.getDouble("price"));
        assertEquals(RecapSidecarCore.formatRfc3339Utc(account.getLastTimestamp()), fill.getString("timestamp"));

        study.onDeactivate(account);
        study = null;
        // Changes after deactivation must post nothing beyond the two already kept.
        account.set(-2, 4502f, Float.NaN);
        assertNothingMoreSent(2);
    }

    @Test
    void forwardExistingSendsCatchUpFillAndSnapshotWithoutAverage() throws Exception {
        // With net -2 forwarded on activation, a catch-up sell of 2 is expected first. The
        // snapshot follows with average 0, since the NaN average is unavailable.
        activate("{\"forward_existing\": true}", -2, 4500f, Float.NaN);
        List<RecapApp.Post> posts = awaitPosts(2);
        JSONObject fill = new JSONObject(posts.get(0).body);
        assertEquals("sell", fill.getString("side"));
        assertEquals(2, fill.getLong("size"));
        JSONObject position = new JSONObject(posts.get(1).body);
        assertEquals(-2, position.getInt("net_position"));
        assertEquals(0, position.getDouble("average_price"));
        assertTrue(log().contains("sent without avg (broker avg 'NaN' unavailable)"));
    }

    @Test
    void deliveryWaitsForTokenRetriesUnauthorizedThenSends() throws Exception {
        // The real discovery file is kept so it can be restored later; deleting it leaves the
        // plug-in with no token at start.
        String discovery = Files.readString(SIDECAR);
        String token = RecapSidecarCore.extractJsonStringField(discovery, "token");
        Files.delete(SIDECAR);
        activate(null, 1, 4500f, 4499.5f);
        awaitLog("no token (sidecar.json missing and no override)");

        // A wrong token makes the app answer 401 and record nothing.
        Files.writeString(SIDECAR, discovery.replace(token, "wrong"));
        awaitLog("401 unauthorized (token rejected)");
        assertEquals(0, app.posts().size());

        // Restoring the file must let the queued snapshot through, so the plug-in is expected to
        // reread sidecar.json and keep the post queued across failures.
        Files.writeString(SIDECAR, discovery);
        assertEquals("/v1/position", awaitPosts(1).get(0).path);
    }

    @Test
    void overridesStandInForSidecarJson() throws Exception {
        String token = RecapSidecarCore.extractJsonStringField(Files.readString(SIDECAR), "token");
        Files.delete(SIDECAR);
        // The two overrides supply endpoint and token with no sidecar.json present.
        activate("{\"base_url_override\": \"" + app.baseUrl() + "\", \"token_override\": \"" + token + "\"}",
            1, 4500f, 4499.5f);
        assertEquals("/v1/position", awaitPosts(1).get(0).path);
    }

    @Test
    void disabledViaConfigForwardsNothing() throws Exception {
        activate("{\"enabled\": false}", 1, 4500f, 4499.5f);
        assertTrue(log().contains("Recap: disabled via config; not forwarding fills."));
        assertNothingMoreSent(0);
    }

    @Test
    void deactivateReportsPostsStillQueued() throws Exception {
        // Without sidecar.json nothing can be delivered, so posts stay queued until deactivation.
        Files.delete(SIDECAR);
        activate("{\"forward_existing\": true}", 2, 4500f, 4499.5f);
        awaitLog("no token");
        study.onDeactivate(account);
        study = null;
        // The log is expected to report one post still queued at that moment.
        assertTrue(log().contains("Recap: deactivated with 1 unsent post(s) still queued"), log());
    }

    @Test
    void routineLinesReachTheChartOnlyWhenVerbose() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream chart = new ByteArrayOutputStream();
        // Study's info and debug both print to System.out, so capturing it captures the chart's
        // output. The finally block restores the console even if activation fails.
        System.setOut(new PrintStream(chart, true, StandardCharsets.UTF_8));
        try {
            activate("{\"verbose\": false}", 1, 4500f, 4499.5f);
            // Waiting for the accepted line ensures the queuing line was already produced.
            awaitLog("Recap: accepted  position snapshot");
        } finally {
            System.setOut(console);
        }
        String shown = chart.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("Recap: initialized."), shown);
        // With verbose false, the routine queuing line must reach only the log file, not the
        // chart.
        assertFalse(shown.contains("Recap: queuing"), shown);
        assertTrue(log().contains("Recap: queuing position snapshot ES 12-24 net=1 avg=4499.5"));
    }

    @Test
    void unusableLastPriceSkipsFillAndNextChangeCountsFromNewNet() throws Exception {
        activate(null, 1, 4500f, 4499.5f);
        awaitPosts(1);
        // A last price of 0 is unusable, so the change from 1 to 3 yields no fill.
        account.set(3, 0f, Float.NaN);
        awaitLog("skipping synthesized fill (last price '0.0' unusable) for ES 12-24.");
        account.set(4, 4501f, Float.NaN);
        JSONObject fill = new JSONObject(awaitPosts(2).get(1).body);
        assertEquals("buy", fill.getString("side"));
        // The next fill counts from the new net, 3 to 4, giving a buy of size 1, not 3 from the
        // old 1.
        assertEquals(1, fill.getLong("size"));
    }

    @Test
    void accountFilterOtherThanLabelForwardsNothing() throws Exception {
        // The filter "Other" does not match the label "Sim", so nothing is sent.
        activate("{\"account_filter\": \"Other\", \"account_label\": \"Sim\"}", 1, 4500f, 4499.5f);
        assertNothingMoreSent(0);
    }

    @Test
    void normalizeSymbolFalseKeepsRawSymbol() throws Exception {
        activate("{\"normalize_symbol\": false}", 1, 4500f, 4499.5f);
        // Without normalization the snapshot carries the raw "ESZ24", not "ES 12-24".
        assertEquals("ESZ24", new JSONObject(awaitPosts(1).get(0).body).getString("instrument"));
    }

    private void activate(String config, int net, float lastPrice, float avgEntryPrice) throws IOException {
        // A null config leaves no config file, since startApp deleted it, so the defaults apply.
        if (config != null) Files.writeString(CONFIG, config);
        // The account is set before activation so the plug-in's first reading sees these values.
        account.set(net, lastPrice, avgEntryPrice);
        study = new RecapSidecar();
        study.initialize(new Defaults());
        study.onActivate(account);
    }

    private List<RecapApp.Post> awaitPosts(int count) throws InterruptedException {
        await(() -> app.posts().size() >= count, count + " post(s), got " + app.posts().size());
        List<RecapApp.Post> posts = app.posts();
        // Checking the exact count catches extra posts that have already arrived; the list is a
        // copy, so later posts don't change it.
        assertEquals(count, posts.size());
        return posts;
    }

    private void awaitLog(String text) throws InterruptedException {
        // The log is reread on every poll.
        await(() -> log().contains(text), "log line '" + text + "'");
    }

    /** Two polls and a send take well under this; nothing further may arrive. */
    private void assertNothingMoreSent(int count) throws InterruptedException {
        Thread.sleep(1500);
        assertEquals(count, app.posts().size());
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Fails through assertTrue once ten seconds pass, polling every 50 ms until then.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static String log() {
        try {
            // A missing log reads as empty, so awaitLog keeps polling instead of failing.
            return Files.exists(LOG) ? Files.readString(LOG) : "";
        } catch (IOException e) {
            // Rethrown unchecked because BooleanSupplier lambdas cannot throw IOException.
            throw new IllegalStateException(e);
        }
    }
}

package trade.recap.stubs;

import com.motivewave.platform.sdk.common.Defaults;
import trade.recap.sidecar.RecapSidecar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Example that does the host's part: creates RecapSidecar on a chart of the symbol given (default
 * ESZ24), initializes and activates it over a simulated account, and sets the account from standard
 * input, one line "NET LAST_PRICE [AVG_ENTRY_PRICE]" at a time. The first line is the account as the
 * plug-in finds it. At the end of input it deactivates the plug-in.
 */
public final class HostExample {
    /** Long enough for the plug-in's two-sample poll to see a line and the worker to post it. */
    private static final long WAIT_PER_LINE_MS = 1500;

    public static void main(String[] args) throws Exception {
        SimulatedAccount account = new SimulatedAccount(args.length > 0 ? args[0] : "ESZ24");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        RecapSidecar study = new RecapSidecar();
        study.initialize(new Defaults());

        String line = in.readLine();
        apply(account, line);
        study.onActivate(account);
        while (line != null) {
            Thread.sleep(WAIT_PER_LINE_MS);
            line = in.readLine();
            apply(account, line);
        }
        study.onDeactivate(account);
    }

    private static void apply(SimulatedAccount account, String line) {
        if (line == null || line.isBlank()) return;
        String[] parts = line.trim().split("\\s+");
        account.set(Integer.parseInt(parts[0]), Float.parseFloat(parts[1]),
            parts.length > 2 ? Float.parseFloat(parts[2]) : Float.NaN);
    }
}

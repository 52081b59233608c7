package com.motivewave.platform.sdk.study;

import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.order_mgmt.OrderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's SDK: the base class of a study, with only what RecapSidecar calls. The
 * host keeps the descriptors and the veto flag a study sets; the chart's output is the console.
 */
public abstract class Study {
    private SettingsDescriptor settingsDescriptor;
    private RuntimeDescriptor runtimeDescriptor;
    private boolean vetoCloseOnDeactivate;

    public abstract void initialize(Defaults defaults);

    public void onActivate(OrderContext ctx) {
    }

    public void onDeactivate(OrderContext ctx) {
    }

    public SettingsDescriptor createSD() {
        settingsDescriptor = new SettingsDescriptor();
        return settingsDescriptor;
    }

    public RuntimeDescriptor createRD() {
        runtimeDescriptor = new RuntimeDescriptor();
        return runtimeDescriptor;
    }

    public SettingsDescriptor getSettingsDescriptor() { return settingsDescriptor; }

    public RuntimeDescriptor getRuntimeDescriptor() { return runtimeDescriptor; }

    public void setVetoCloseOnDeactivate(boolean veto) { vetoCloseOnDeactivate = veto; }

    public boolean isVetoCloseOnDeactivate() { return vetoCloseOnDeactivate; }

    /** A line in the chart's output. */
    public void info(String message) { System.out.println(message); }

    /** A routine line in the chart's output. */
    public void debug(String message) { System.out.println(message); }

    /** The study's settings dialog: its tabs by name. */
    public static class SettingsDescriptor {
        private final List<String> tabs = new ArrayList<>();

        public void addTab(String name) { tabs.add(name); }

        public List<String> getTabs() { return tabs; }
    }

    /** What the study shows at run time; nothing is shown here. */
    public static class RuntimeDescriptor {
    }
}

/*
 * Defines the COMMON settings for sampling, per-mod tracking, heap analysis, client queries and
 * the web dashboard, grouped into sections by key prefix, and builds them into SPEC. Common setup
 * reads refreshInterval, historyCapacity and metaspaceFactor to configure the monitor and the
 * estimator. The remaining values are exposed as static fields for other code to read.
 */
package com.bradero.memorycatcher;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ServerConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue refreshInterval;
    public static final ModConfigSpec.IntValue historyCapacity;

    public static final ModConfigSpec.BooleanValue enableModTracking;
    public static final ModConfigSpec.BooleanValue gcBeforeTracking;
    public static final ModConfigSpec.BooleanValue enableShallowHeap;
    public static final ModConfigSpec.DoubleValue metaspaceFactor;
    public static final ModConfigSpec.ConfigValue<String> heapDumpDirectory;

    public static final ModConfigSpec.BooleanValue allowClientQuery;

    public static final ModConfigSpec.BooleanValue webEnabled;
    public static final ModConfigSpec.IntValue webPort;
    public static final ModConfigSpec.ConfigValue<String> webBindAddress;
    public static final ModConfigSpec.ConfigValue<String> webToken;
    public static final ModConfigSpec.IntValue webHistoryPoints;

    public static final ModConfigSpec SPEC;

    static {
        // Passed together with historyCapacity to MemoryMonitor.start during common setup; the
        // spec limits it to 100 through 10000 ms.
        refreshInterval = BUILDER.comment("Memory sampling interval in milliseconds")
                .defineInRange("monitor.refreshInterval", 1000, 100, 10000);

        // Bounded to 60 through 3600 entries; if one snapshot is kept per interval, the default
        // 300 at the default 1000 ms spans 300 seconds.
        historyCapacity = BUILDER.comment("Number of historical snapshots to retain")
                .defineInRange("monitor.historyCapacity", 300, 60, 3600);

        enableModTracking = BUILDER.comment("Enable per-mod memory estimation via registry analysis")
                .define("tracking.enableModTracking", true);

        gcBeforeTracking = BUILDER.comment("Force GC before init-delta tracking (may cause lag spike)")
                .define("tracking.gcBeforeTracking", false);

        enableShallowHeap = BUILDER.comment("Enable shallow heap analysis via JMX class histogram on startup")
                .define("analysis.enableShallowHeap", true);

        // Handed to MetaspaceEstimator.setFactor at setup; by the formula in the description, the
        // default 2.0 turns 10 KB of class files into an estimated 20 KB.
        metaspaceFactor = BUILDER.comment("Metaspace estimation factor (.class file size * factor = estimated metaspace)")
                .defineInRange("analysis.metaspaceFactor", 2.0, 1.0, 5.0);

        heapDumpDirectory = BUILDER.comment("Directory for temporary heap dump files (relative to game directory)")
                .define("analysis.heapDumpDirectory", "memorycatcher");

        allowClientQuery = BUILDER.comment("Respond to in-game client requests for server memory stats (OP only)")
                .define("network.allowClientQuery", true);

        webEnabled = BUILDER.comment("Start an embedded HTTP dashboard on the dedicated server")
                .define("web.enabled", false);

        // defineInRange keeps the port within the valid TCP range of 1 through 65535.
        webPort = BUILDER.comment("Port for the embedded web dashboard")
                .defineInRange("web.port", 8080, 1, 65535);

        webBindAddress = BUILDER.comment(
                "Bind address for the web dashboard. Use 127.0.0.1 to restrict to localhost,",
                "or 0.0.0.0 to expose on all interfaces. When exposed, set web.token or a firewall rule.")
                .define("web.bindAddress", "0.0.0.0");

        webToken = BUILDER.comment("Optional access token. If non-empty, requests must pass ?token= or Authorization header.")
                .define("web.token", "");

        webHistoryPoints = BUILDER.comment("Number of down-sampled history points returned by /api/memory")
                .defineInRange("web.historyPoints", 120, 10, 1000);

        // Built last, so SPEC covers every value defined above; a value defined after this line
        // would not be part of the spec.
        SPEC = BUILDER.build();
    }
}

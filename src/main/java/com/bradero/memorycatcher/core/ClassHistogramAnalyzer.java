package com.bradero.memorycatcher.core;

import com.bradero.memorycatcher.MemoryCatcher;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Shallow Heap 类直方图分析器.
 * <p>
 * 使用 JMX com.sun.management:type=DiagnosticCommand.gcClassHistogram
 * 获取类的 shallow heap 分布 (实例数 × 类字节大小),
 * 然后数据流: shallow heap → PackageModMapper → mod 维度聚合.
 * <p>
 * 线程安全: 通过 volatile 快照 + immutable Map 实现无锁读取.
 */
public class ClassHistogramAnalyzer {

    private static final ClassHistogramAnalyzer INSTANCE = new ClassHistogramAnalyzer();

    /** histogram 行格式: 序号: 实例数 字节数 类名 */
    private static final Pattern HISTO_LINE = Pattern.compile("\\s*(\\d+):\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)");

    /**
     * 单类信息.
     */
    public record ClassInfo(String className, long instanceCount, long shallowBytes) {}

    /**
     * Mod 维度 shallow heap 聚合.
     */
    public static class ModShallowHeap {
        private final String modId;
        private long totalShallowBytes;
        private long totalInstances;
        private int classCount;
        private final List<ClassInfo> topClasses = new ArrayList<>();

        public ModShallowHeap(String modId) {
            this.modId = modId;
        }

        public String getModId() { return modId; }
        public long getTotalShallowBytes() { return totalShallowBytes; }
        public long getTotalInstances() { return totalInstances; }
        public int getClassCount() { return classCount; }
        public List<ClassInfo> getTopClasses() { return Collections.unmodifiableList(topClasses); }
    }

    /** volatile 快照 — 不可变 Map, 保证 observable. */
    private volatile Map<String, ModShallowHeap> snapshot = Collections.emptyMap();

    /** 上次更新时间戳 (毫秒). */
    private volatile long lastUpdateTime = 0;

    /** 是否正在分析 (避免并发). */
    private volatile boolean analyzing = false;

    private ClassHistogramAnalyzer() {}

    public static ClassHistogramAnalyzer getInstance() {
        return INSTANCE;
    }

    /**
     * 是否正在执行分析.
     */
    public boolean isAnalyzing() {
        return analyzing;
    }

    /**
     * 执行单次分析: 调用 JMX gcClassHistogram → 解析输出 → 聚合到 mod 维度.
     * 可安全地从任意线程调用 (内部使用 volatile 保证可见性).
     */
    public void analyze() {
        // An overlapping call returns at once. The flag is cleared in finally, so a failed run
        // does not block later ones.
        synchronized (this) {
            if (analyzing) {
                return; // 正在分析中, 跳过
            }
            analyzing = true;
        }

        try {
            // 1. 调用 JMX diagnostic command
            String histoOutput = executeClassHistogram();
            if (histoOutput == null || histoOutput.isEmpty()) {
                MemoryCatcher.LOGGER.warn("ClassHistogramAnalyzer: empty histogram output");
                // On empty output the previous snapshot and timestamp stay in place.
                return;
            }

            // 2. 解析输出 + PackageModMapper 映射 + mod 维度聚合
            Map<String, ModShallowHeap> result = parseAndAggregate(histoOutput);

            // 3. 原子替换快照
            snapshot = Collections.unmodifiableMap(result);
            lastUpdateTime = System.currentTimeMillis();

            MemoryCatcher.LOGGER.info("ClassHistogramAnalyzer: analyzed {} classes across {} mods",
                    result.values().stream().mapToInt(ModShallowHeap::getClassCount).sum(),
                    result.size());

        } catch (Exception e) {
            MemoryCatcher.LOGGER.error("ClassHistogramAnalyzer: analysis failed", e);
        } finally {
            analyzing = false;
        }
    }

    /**
     * 执行 JMX diagnostic command gcClassHistogram.
     *
     * @return 完整的 histogram 输出文本, 失败时返回 null
     */
    private String executeClassHistogram() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName diagCmd = new ObjectName("com.sun.management:type=DiagnosticCommand");

            // The command takes one String[] argument, so the option list is wrapped in an
            // Object[] with a matching signature.
            return (String) server.invoke(diagCmd, "gcClassHistogram",
                    new Object[]{new String[]{"-all"}},
                    new String[]{"[Ljava.lang.String;"});

        } catch (Exception e) {
            MemoryCatcher.LOGGER.error("Failed to execute GC.class_histogram via JMX", e);
            return null;
        }
    }

    /**
     * 解析 histogram 输出, 通过 PackageModMapper 映射到 mod, 聚合 shallow heap.
     *
     * @param output 完整的 histogram 文本
     * @return modId → ModShallowHeap 映射
     */
    private Map<String, ModShallowHeap> parseAndAggregate(String output) {
        PackageModMapper mapper = PackageModMapper.getInstance();
        Map<String, ModShallowHeap> result = new HashMap<>();

        // 如果 mapper 未初始化,给出警告但仍然继续
        if (!mapper.isInitialized()) {
            MemoryCatcher.LOGGER.warn("ClassHistogramAnalyzer: PackageModMapper not initialized, " +
                    "all classes will be mapped to 'unknown'");
        }

        int matchedLines = 0;
        int skippedJvmInternal = 0;

        // A trailing \r does no harm, since the class name group stops at whitespace.
        for (String line : output.split("\n")) {
            Matcher m = HISTO_LINE.matcher(line);
            if (m.find()) {
                matchedLines++;
                long instances = Long.parseLong(m.group(2));
                long bytes = Long.parseLong(m.group(3));
                // Object arrays lose their "[L…;" wrapper, so they count toward the owning mod.
                // Primitive and nested arrays keep a leading "[" and are skipped below.
                String className = normalizeClassName(m.group(4));

                // 跳过基本类型数组 ([I, [B 等) 和 JVM 内部类
                if (className.startsWith("[") ||
                        className.startsWith("jdk.") ||
                        className.startsWith("sun.") ||
                        className.startsWith("java.")) {
                    skippedJvmInternal++;
                    continue;
                }

                // package name → mod ID
                String modId = mapper.isInitialized() ? mapper.getModId(className) : "unknown";

                ModShallowHeap heap = result.computeIfAbsent(modId, ModShallowHeap::new);
                // These totals cover every class of the mod, not only the ten kept.
                heap.totalShallowBytes += bytes;
                heap.totalInstances += instances;
                heap.classCount++;

                // 保留 top 类 (最多 10 个), 防止内存无限增长
                if (heap.topClasses.size() < 10) {
                    heap.topClasses.add(new ClassInfo(className, instances, bytes));
                } else {
                    // 找到最小的替换
                    int minIdx = 0;
                    for (int i = 1; i < heap.topClasses.size(); i++) {
                        if (heap.topClasses.get(i).shallowBytes < heap.topClasses.get(minIdx).shallowBytes) {
                            minIdx = i;
                        }
                    }
                    if (bytes > heap.topClasses.get(minIdx).shallowBytes) {
                        heap.topClasses.set(minIdx, new ClassInfo(className, instances, bytes));
                    }
                }
            }
        }

        // 对每个 mod 的 top 类按 shallow bytes 降序排序
        for (ModShallowHeap heap : result.values()) {
            // Sorting happens once, after all lines, because the replacement above leaves the list
            // in no order.
            heap.topClasses.sort((a, b) -> Long.compare(b.shallowBytes, a.shallowBytes));
        }

        MemoryCatcher.LOGGER.info("ClassHistogramAnalyzer: parsed {} lines, skipped {} JVM internal, found {} mods",
                matchedLines, skippedJvmInternal, result.size());

        return result;
    }

    /**
     * 标准化类名.
     * 如: [Ljava/lang/Object; → java/lang/Object
     *     com/example/Foo       → com/example/Foo (不变)
     */
    private String normalizeClassName(String raw) {
        if (raw == null) {
            // A null name becomes an empty string.
            return "";
        }
        // 处理对象数组格式: [Lcom/example/Bar; → com/example/Bar
        if (raw.startsWith("[L") && raw.endsWith(";")) {
            return raw.substring(2, raw.length() - 1);
        }
        return raw;
    }

    /**
     * 获取线程安全的排序结果列表 (按 totalShallowBytes 降序).
     */
    public List<ModShallowHeap> getSortedResults() {
        // Copies the values so that sorting never touches the shared snapshot. Each call returns a
        // new list.
        List<ModShallowHeap> list = new ArrayList<>(snapshot.values());
        list.sort((a, b) -> Long.compare(b.totalShallowBytes, a.totalShallowBytes));
        return list;
    }

    /**
     * 获取指定 mod 的 shallow heap.
     */
    public ModShallowHeap getModShallowHeap(String modId) {
        // Returns null when the mod does not appear in the last snapshot.
        return snapshot.get(modId);
    }

    /**
     * 获取缓存映射 (不可变).
     */
    public Map<String, ModShallowHeap> getCache() {
        return snapshot;
    }

    /**
     * 获取上次更新时间戳 (毫秒).
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 是否有缓存数据.
     */
    public boolean hasData() {
        return !snapshot.isEmpty();
    }
}

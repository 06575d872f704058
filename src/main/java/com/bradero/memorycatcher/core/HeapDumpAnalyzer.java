/*
 * Takes a live-object HPROF heap dump of the running JVM through the HotSpot diagnostic bean and
 * streams it once to total, per mod, estimated bytes, instance counts and distinct class counts.
 * startAnalysis moves the state from IDLE to DUMPING and hands doAnalysis to one daemon thread,
 * which dumps, switches to PARSING, parses, publishes an unmodifiable snapshot, marks COMPLETE and
 * always deletes the dump file. Parsing reads top-level records in file order: string records fill
 * a string table, LOAD_CLASS records link class object IDs to name string IDs, and each heap dump
 * segment first resolves pending class names and then attributes instance and object-array records
 * to mods. Other threads poll state, progress, status and snapshot through volatile or atomic
 * fields. startAnalysis accepts only IDLE, so resetState must run after COMPLETE or ERROR before
 * another analysis can start.
 */
package com.bradero.memorycatcher.core;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.bradero.memorycatcher.MemoryCatcher;
import com.bradero.memorycatcher.ServerConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * HeapDumpAnalyzer - 手动触发型Mod精确内存分析器
 *
 * 使用HotSpotDiagnosticMXBean生成HPROF堆转储，然后单线程流式解析
 * 以获取每个Mod的精确保留大小和实例数。
 *
 * 分析完成后会刷新ModMemoryTracker。
 *
 * 线程架构:
 * - 所有操作执行在单个后台守护线程上
 * - 使用AtomicReference状态机管理状态转换
 * - 所有磁盘IO使用缓冲流以减少syscall开销
 *
 * 解析策略:
 * 单遍解析（合并报头扫描 + 完整构建）
 * - 构建字符串表、类名映射、按Mod内存汇总
 */
public class HeapDumpAnalyzer {

    /**
     * Sole instance; the constructor is private, so every caller shares one state machine, one
     * executor and one snapshot.
     */
    private static final HeapDumpAnalyzer INSTANCE = new HeapDumpAnalyzer();

    // ==================== 状态 ====================

    public enum State {
        /**
         * startAnalysis starts work only from IDLE; COMPLETE and ERROR remain until resetState is
         * called.
         */
        IDLE,           // 未激活
        DUMPING,        // 正在生成HPROF堆转储
        PARSING,        // 正在解析HPROF数据
        COMPLETE,       // 结果可用
        ERROR           // 分析失败
    }

    // ==================== 分析结果 ====================

    /**
     * 单个Mod的精确保留堆快照。
     */
    public static class ModRetainedHeap {
        private final String modId;
        /**
         * Sum of per-record size estimates from instance dumps and object-array dumps; primitive
         * arrays add nothing to any mod.
         */
        private final long retainedBytes;
        private final long instanceCount;
        /**
         * Number of distinct class object IDs recorded for the mod; for object arrays the array
         * class ID is counted, not the element class.
         */
        private final int classCount;

        public ModRetainedHeap(String modId, long retainedBytes, long instanceCount, int classCount) {
            this.modId = modId;
            this.retainedBytes = retainedBytes;
            this.instanceCount = instanceCount;
            this.classCount = classCount;
        }

        public String getModId() { return modId; }
        public long getRetainedBytes() { return retainedBytes; }
        public long getInstanceCount() { return instanceCount; }
        public int getClassCount() { return classCount; }
    }

    // ==================== 实例字段 ====================

    private final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
    /**
     * Replaced as a whole and never mutated, so a reader sees either the old or the new complete
     * map; a failed run leaves the previous map in place.
     */
    private volatile Map<String, ModRetainedHeap> snapshot = Collections.emptyMap();
    private volatile String statusMessage = "";
    /**
     * Runs 0 to 100: 5 while dumping, 30 after the dump, 30–90 while parsing, 100 when done.
     */
    private volatile int progress = 0;
    /**
     * Set only on the success path; 0 means no analysis has ever completed.
     */
    private volatile long lastAnalysisTime = 0;
    /**
     * Zero whenever no analysis is running, which turns off the stuck check in isStuck.
     */
    private volatile long analysisStartTime = 0;
    /** 看门狗超时阈值：解析超过5分钟判定为卡死 */
    private static final long STUCK_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * Created lazily by startAnalysis and created again if shutdown has closed it.
     */
    private ExecutorService executor;

    private HeapDumpAnalyzer() {
    }

    public static HeapDumpAnalyzer getInstance() {
        return INSTANCE;
    }

    // ==================== 公共 API ====================

    public State getState() {
        return state.get();
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getProgress() {
        return progress;
    }

    public long getLastAnalysisTime() {
        return lastAnalysisTime;
    }

    /**
     * 获取堆转储输出目录。
     */
    private String getDumpDirectory() {
        // Falls back to the relative directory "memorycatcher" when the config is not loaded or
        // reading it throws, so the dump then lands under the process working directory.
        try {
            if (!ServerConfig.SPEC.isLoaded()) {
                return "memorycatcher";
            }
            return ServerConfig.heapDumpDirectory.get();
        } catch (Exception e) {
            return "memorycatcher";
        }
    }

    /**
     * 启动异步HPROF堆转储解析。
     * 若分析已在进行中则为空操作。
     * 转换：IDLE → DUMPING → PARSING → COMPLETE
     */
    public void startAnalysis() {
        // The compare-and-set lets only one caller win the IDLE to DUMPING step; calls made from
        // COMPLETE or ERROR are also rejected here.
        if (!state.compareAndSet(State.IDLE, State.DUMPING)) {
            MemoryCatcher.LOGGER.warn("HeapDumpAnalyzer: analysis already in progress (state={})", state.get());
            return;
        }

        // Fields are reset before the task is submitted so pollers never see the values left by a
        // previous run.
        progress = 0;
        statusMessage = "Starting heap dump...";
        analysisStartTime = System.currentTimeMillis();

        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "MemoryCatcher-HeapDump");
                t.setDaemon(true);
                // As a daemon the thread does not keep the JVM alive, and minimum priority keeps
                // parsing from competing with the main work.
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        }

        // The returned Future is dropped; doAnalysis catches every Throwable itself, so failures
        // show only through state and statusMessage.
        executor.submit(this::doAnalysis);
    }

    /**
     * 核心分析流水线 — 在后台线程上运行。
     */
    private void doAnalysis() {
        // Declared outside the try so the finally block can delete the file even when parsing
        // throws.
        Path dumpFile = null;
        try {
            // 阶段1: 生成堆转储 (0-30%)
            statusMessage = "Generating heap dump...";
            progress = 5;
            MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: generating heap dump...");

            dumpFile = generateHeapDump();
            progress = 30;

            // 阶段2: 解析HPROF (30-90%)
            state.set(State.PARSING);
            statusMessage = "Parsing heap dump...";
            MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: parsing HPROF file: {}", dumpFile);

            Map<String, ModRetainedHeap> result = parseHprof(dumpFile);
            progress = 90;

            // 阶段3: 汇总 (90-100%)
            snapshot = Collections.unmodifiableMap(result);
            // The timestamp is written before COMPLETE, so a reader that sees COMPLETE also sees
            // the time of this run.
            lastAnalysisTime = System.currentTimeMillis();
            progress = 100;
            // Set after the snapshot is published, so a poller that observes COMPLETE finds the
            // new results.
            state.set(State.COMPLETE);
            statusMessage = String.format("Analysis complete: %d mods analyzed", result.size());

            MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: completed, {} mods analyzed", result.size());

            // 分析完成后刷新ModMemoryTracker
            try {
                // Runs after COMPLETE; a failure here is only logged and does not turn the
                // analysis into ERROR.
                ModMemoryTracker.getInstance().refresh();
            } catch (Exception refreshEx) {
                MemoryCatcher.LOGGER.warn("HeapDumpAnalyzer: failed to refresh ModMemoryTracker after analysis", refreshEx);
            }

        } catch (Throwable t) {
            // 捕获所有异常包括Error（OOM、NoClassDefFoundError等），
            // 确保状态机始终能转到终态，不会卡在DUMPING/PARSING
            state.set(State.ERROR);
            // Some Throwables carry no message; the simple class name, for example
            // "OutOfMemoryError", is used instead.
            statusMessage = "Error: " + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            MemoryCatcher.LOGGER.error("HeapDumpAnalyzer: analysis failed", t);
        } finally {
            // 终极保护：无论发生什么，确保状态不会卡在中间状态
            State current = state.get();
            // Only the intermediate states are rewritten; COMPLETE and ERROR set above are left as
            // they are.
            if (current == State.DUMPING || current == State.PARSING) {
                state.set(State.ERROR);
                // An existing message such as "Parsing heap dump..." is kept; the generic text is
                // used only when nothing was set.
                if (statusMessage == null || statusMessage.isEmpty()) {
                    statusMessage = "Error: analysis interrupted unexpectedly";
                }
            }
            // Cleared on every exit path so isStuck stops reporting once the task has finished.
            analysisStartTime = 0;
            if (dumpFile != null) {
                try {
                    // The dump is removed whatever the outcome; results survive only in the
                    // in-memory snapshot.
                    Files.deleteIfExists(dumpFile);
                    MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: cleaned up dump file");
                } catch (IOException e) {
                    MemoryCatcher.LOGGER.warn("Failed to delete heap dump file: {}", dumpFile, e);
                }
            }
        }
    }

    // ==================== 堆转储生成 ====================

    /**
     * 通过HotSpot的com.sun.management API生成HPROF堆转储（仅转储存活对象）。
     */
    private Path generateHeapDump() throws Exception {
        // 确保导出目录存在
        String dirName = getDumpDirectory();
        // A relative name resolves against the process working directory.
        Path dir = Paths.get(dirName);
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
            MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: created dump directory: {}", dir.toAbsolutePath());
        }

        // The millisecond timestamp gives each run its own file name.
        String filename = "memorycatcher_heapdump_" + System.currentTimeMillis() + ".hprof";
        Path dumpPath = dir.resolve(filename);
        String absolutePath = dumpPath.toAbsolutePath().toString();

        MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: dumping heap to: {}", absolutePath);

        // Proxy for the platform diagnostic bean under its standard object name on the platform
        // MBean server.
        HotSpotDiagnosticMXBean mxBean = ManagementFactory.newPlatformMXBeanProxy(
                ManagementFactory.getPlatformMBeanServer(),
                "com.sun.management:type=HotSpotDiagnostic",
                HotSpotDiagnosticMXBean.class
        );
        // The true flag dumps only live objects, so unreachable garbage does not reach the parser
        // or the totals.
        mxBean.dumpHeap(absolutePath, true);

        // The size is read only for the log line.
        long size = Files.size(dumpPath);
        MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: heap dump generated: {} ({} bytes)", dumpPath.getFileName(), size);
        return dumpPath;
    }

    // ==================== HPROF解析 ====================

    /**
     * 解析HPROF文件，提取逐Mod的内存使用数据。
     * 使用单遍流式方式 — 无多遍开销。
     *
     * 线程安全：此方法运行在单个后台线程上。
     */
    private Map<String, ModRetainedHeap> parseHprof(Path hprofPath) throws IOException {
        // With an uninitialized mapper, resolveModId still separates JDK and array names but sends
        // every other class to "unknown".
        PackageModMapper mapper = PackageModMapper.getInstance();
        if (!mapper.isInitialized()) {
            MemoryCatcher.LOGGER.warn("HeapDumpAnalyzer: PackageModMapper not initialized, all classes will be mapped to 'unknown'");
        }

        // Used as the denominator when parsing progress is computed.
        long fileSize = Files.size(hprofPath);
        MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: starting single-threaded HPROF parsing, fileSize={}", MemorySnapshot.formatBytes(fileSize));

        return parseHprofSingleThreaded(hprofPath, mapper, fileSize);
    }

    /**
     * 将尚未解析的类对象ID通过字符串表映射为点分隔的类名。
     */
    private void resolveRemainingClassNames(Map<Long, String> stringTable,
                                            Map<Long, Long> classObjToNameStringId,
                                            Map<Long, String> classObjToName) {
        // Only IDs without a name yet are handled; those whose string record has not appeared stay
        // unresolved and are tried again before the next segment.
        for (Map.Entry<Long, Long> entry : classObjToNameStringId.entrySet()) {
            if (!classObjToName.containsKey(entry.getKey())) {
                String name = stringTable.get(entry.getValue());
                if (name != null) {
                    // Slashes become dots, for example "java/lang/String" becomes
                    // "java.lang.String" and "[Ljava/lang/String;" becomes "[Ljava.lang.String;",
                    // the form resolveModId and the "[L" check expect.
                    classObjToName.put(entry.getKey(), name.replace('/', '.'));
                }
            }
        }
    }

    /**
     * 解析HEAP_DUMP或HEAP_DUMP_SEGMENT段。
     * 处理实例转储(0x21)、对象数组(0x22)、基本类型数组(0x23)和类转储(0x20)。
     */
    private void parseHeapDumpSegment(DataInputStream dis, int segmentLen, int idSize,
                                      Map<Long, String> classObjToName,
                                      Map<String, long[]> modAccum,
                                      Map<String, Set<Long>> modClassSets,
                                      PackageModMapper mapper) throws IOException {
        // The segment length is an unsigned 32-bit field read as a signed int; widening it
        // unsigned keeps, for example, a raw -1 as 4294967295 instead of ending the loop at once.
        long remaining = Integer.toUnsignedLong(segmentLen);

        // The loop depends on every handler returning exactly the bytes it consumed; a wrong count
        // would shift the stream into the next record.
        while (remaining > 0) {
            int subTag = dis.readUnsignedByte();
            remaining -= 1;

            switch (subTag) {
                case 0x01: { // ROOT_JNI_GLOBAL - ID + ID
                    // With an 8-byte ID size this skips 16 bytes: the object ID plus the JNI
                    // global reference ID.
                    remaining -= skipBytes(dis, idSize * 2);
                    break;
                }
                case 0x02: { // ROOT_JNI_LOCAL - ID + 2*int
                    remaining -= skipBytes(dis, idSize + 8);
                    break;
                }
                case 0x03: { // ROOT_JAVA_FRAME - ID + 2*int
                    remaining -= skipBytes(dis, idSize + 8);
                    break;
                }
                case 0x04: { // ROOT_NATIVE_STACK - ID + int
                    remaining -= skipBytes(dis, idSize + 4);
                    break;
                }
                case 0x05: { // ROOT_STICKY_CLASS - ID
                    remaining -= skipBytes(dis, idSize);
                    break;
                }
                case 0x06: { // ROOT_THREAD_BLOCK - ID + int
                    remaining -= skipBytes(dis, idSize + 4);
                    break;
                }
                case 0x07: { // ROOT_MONITOR_USED - ID
                    remaining -= skipBytes(dis, idSize);
                    break;
                }
                case 0x08: { // ROOT_THREAD_OBJECT - ID + 2*int
                    remaining -= skipBytes(dis, idSize + 8);
                    break;
                }
                case 0x20: { // CLASS_DUMP
                    // Class dumps are read only to move the stream forward; nothing from them is
                    // recorded.
                    remaining -= parseClassDump(dis, idSize);
                    break;
                }
                case 0x21: { // INSTANCE_DUMP - 主要内存来源
                    remaining -= parseInstanceDump(dis, idSize, classObjToName, modAccum, modClassSets, mapper);
                    break;
                }
                case 0x22: { // OBJECT_ARRAY_DUMP
                    remaining -= parseObjectArrayDump(dis, idSize, classObjToName, modAccum, modClassSets, mapper);
                    break;
                }
                case 0x23: { // PRIMITIVE_ARRAY_DUMP
                    // Primitive arrays are consumed but attributed to no mod.
                    remaining -= parsePrimitiveArrayDump(dis, idSize);
                    break;
                }
                case 0xFF: { // ROOT_UNKNOWN - ID
                    remaining -= skipBytes(dis, idSize);
                    break;
                }
                default: {
                    // 未知子标签 - 跳过剩余段以安全起见
                    MemoryCatcher.LOGGER.debug("HeapDumpAnalyzer: unknown sub-tag 0x{}, skipping {} remaining bytes",
                            Integer.toHexString(subTag), remaining);
                    // An unknown sub-record has no known length, so the rest of the segment is
                    // skipped and any records after it in this segment are not counted.
                    remaining -= skipBytes(dis, remaining);
                    break;
                }
            }
        }
    }

    // ==================== 各段解析器 ====================

    private long parseClassDump(DataInputStream dis, int idSize) throws IOException {
        // Fixed part: seven IDs, two ints and a u2 count; with an 8-byte ID size and empty pools
        // and field lists the total is 56 + 8 + 6 = 70 bytes.
        long read = 0;
        readId(dis, idSize); read += idSize;        // classId
        dis.readInt();                               // traceSerialNumber
        read += 4;
        readId(dis, idSize); read += idSize;        // superClassId
        readId(dis, idSize); read += idSize;        // classLoaderId
        readId(dis, idSize); read += idSize;        // signersId
        readId(dis, idSize); read += idSize;        // protectionDomainId
        readId(dis, idSize); read += idSize;        // reserved1
        readId(dis, idSize); read += idSize;        // reserved2
        dis.readInt();                               // instanceSize
        read += 4;

        // 读取常量池
        int cpCount = dis.readUnsignedShort();       // constantPoolCount
        read += 2;
        for (int i = 0; i < cpCount; i++) {
            dis.readUnsignedShort();                 // constantPoolIndex
            read += 2;
            int type = dis.readUnsignedByte();       // constantType
            read += 1;
            // Each constant pool entry is a u2 index, a u1 type and a value whose width depends on
            // the type.
            read += skipValueByType(dis, type, idSize);
        }

        // 读取静态字段
        int sfCount = dis.readUnsignedShort();       // staticFieldCount
        read += 2;
        for (int i = 0; i < sfCount; i++) {
            readId(dis, idSize); read += idSize;    // fieldNameId
            int type = dis.readUnsignedByte();       // type
            read += 1;
            // A static field entry is a name ID, a type byte and the value itself, skipped the
            // same way as a constant pool value.
            read += skipValueByType(dis, type, idSize);
        }

        // 读取实例字段
        int ifCount = dis.readUnsignedShort();       // instanceFieldCount
        read += 2;
        for (int i = 0; i < ifCount; i++) {
            readId(dis, idSize); read += idSize;    // fieldNameId
            // Instance field descriptors carry only a name ID and a type, with no value.
            dis.readUnsignedByte();                  // type
            read += 1;
        }

        return read;
    }

    private long parseInstanceDump(DataInputStream dis, int idSize,
                                   Map<Long, String> classObjToName,
                                   Map<String, long[]> modAccum,
                                   Map<String, Set<Long>> modClassSets,
                                   PackageModMapper mapper) throws IOException {
        // Layout: object ID, stack trace serial, class object ID, then a field data length and the
        // field bytes.
        long read = 0;
        readId(dis, idSize); read += idSize;        // objectId
        dis.readInt();                               // stackTraceSerialNumber
        read += 4;
        long classObjId = readId(dis, idSize); read += idSize; // classObjectId
        int dataLen = dis.readInt();                 // dataLength (字段数据长度)
        read += 4;

        // 跳过字段数据
        read += skipBytes(dis, dataLen);

        // 估算实例大小: 字段数据 + idSize + 8
        long instanceSize = dataLen + idSize + 8;

        // 解析类对象 → Mod ID
        String className = classObjToName.get(classObjId);
        // Size estimate is field bytes plus one ID plus 8, so dataLen 24 with an 8-byte ID size
        // adds 40 bytes. A class ID not yet resolved gives a null name, which lands in "unknown".
        String modId = resolveModId(className, mapper);

        // 累积
        accumulate(modAccum, modClassSets, modId, classObjId, instanceSize);
        // Count excludes the sub-tag byte, which the segment loop subtracts on its own.
        return read;
    }

    private long parseObjectArrayDump(DataInputStream dis, int idSize,
                                      Map<Long, String> classObjToName,
                                      Map<String, long[]> modAccum,
                                      Map<String, Set<Long>> modClassSets,
                                      PackageModMapper mapper) throws IOException {
        long read = 0;
        readId(dis, idSize); read += idSize;        // arrayObjectId
        dis.readInt();                               // stackTraceSerialNumber
        read += 4;
        int numElements = dis.readInt();             // numberOfElements
        read += 4;
        // In this record the element count comes before the array class ID.
        long arrayClassId = readId(dis, idSize); read += idSize; // arrayClassId

        // 此数组中每个元素都是一个ID
        long elemBytes = (long) numElements * idSize;
        // Computed as long so large arrays cannot overflow int, e.g. 300,000,000 elements × 8 =
        // 2,400,000,000.
        read += skipBytes(dis, elemBytes);

        // 数组大小: 16字节头 + (elemCount * idSize)
        long arraySize = 16 + elemBytes;

        // 若数组类名形如"[L...;"，则按元素类归因到Mod，否则按数组类名归因
        String className = classObjToName.get(arrayClassId);
        String elementClass = null;
        // "[Lcom.example.Foo;" gives element class "com.example.Foo", charged to its mod; "[[Lx;"
        // does not start with "[L", keeps its array name and falls to "jvm_internal". A 10-element
        // array with 8-byte IDs adds 16 + 80 = 96 bytes.
        if (className != null && className.startsWith("[L") && className.endsWith(";")) {
            elementClass = className.substring(2, className.length() - 1);
        }
        String modId = resolveModId(elementClass != null ? elementClass : className, mapper);

        // The array class ID, not the element class, goes into the class set.
        accumulate(modAccum, modClassSets, modId, arrayClassId, arraySize);
        return read;
    }

    private long parsePrimitiveArrayDump(DataInputStream dis, int idSize) throws IOException {
        long read = 0;
        readId(dis, idSize); read += idSize;        // primitiveArrayId
        dis.readInt();                               // stackTraceSerialNumber
        read += 4;
        int numElements = dis.readInt();             // numberOfElements
        read += 4;
        int elemType = dis.readUnsignedByte();       // elementType
        read += 1;

        // An unrecognised element type counts as 1 byte per element.
        int elemSize = primitiveSize(elemType);
        // As long to avoid overflow; 1000 int elements give 1000 × 4 = 4000 bytes skipped.
        long dataBytes = (long) numElements * elemSize;
        read += skipBytes(dis, dataBytes);

        // 基本类型数组不计入任何Mod
        return read;
    }

    // ==================== Mod ID解析 ====================

    /**
     * 从类名解析Mod ID。
     * 类名为空或映射器未初始化时归入"unknown"，JDK类与数组类归入"jvm_internal"。
     */
    private String resolveModId(String className, PackageModMapper mapper) {
        // A null name comes from a class ID whose name was never resolved.
        if (className == null || className.isEmpty()) {
            return "unknown";
        }
        // Any name starting with "[" ends here, including "[L" names passed in whole when element
        // extraction did not apply.
        if (className.startsWith("[")
                || className.startsWith("java.")
                || className.startsWith("javax.")
                || className.startsWith("jdk.")
                || className.startsWith("sun.")
                || className.startsWith("com.sun.")) {
            return "jvm_internal";
        }
        // 映射器未初始化，无法正确归因
        if (!mapper.isInitialized()) {
            return "unknown";
        }
        // Reached only for non-JDK, non-array names with an initialized mapper.
        return mapper.getModId(className);
    }

    // ==================== 累积工具方法 ====================

    /**
     * 将内存与实例数累积到Mod中，并记录涉及的不同类对象ID。
     */
    private void accumulate(Map<String, long[]> modAccum,
                            Map<String, Set<Long>> modClassSets,
                            String modId, long classObjId, long size) {
        // Slot 0 holds bytes and slot 1 the instance count; each call adds one instance.
        long[] acc = modAccum.computeIfAbsent(modId, k -> new long[2]); // [bytes, instances]
        acc[0] += size;
        acc[1] += 1;
        // The set removes duplicate class IDs, so classCount counts each class once however many
        // instances it has.
        modClassSets.computeIfAbsent(modId, k -> new HashSet<>()).add(classObjId);
    }

    // ==================== IO工具方法 ====================

    private long readId(DataInputStream dis, int idSize) throws IOException {
        // With 4-byte IDs the value is widened unsigned, so 0xFFFFFFFF becomes 4294967295 here and
        // in every other read; any other size reads 8 bytes.
        if (idSize == 4) {
            return Integer.toUnsignedLong(dis.readInt());
        } else {
            return dis.readLong();
        }
    }

    /**
     * Always returns the requested count, not a measured one; callers subtract it straight from
     * their remaining totals.
     */
    private long skipBytes(DataInputStream dis, long count) throws IOException {
        // DataInputStream.skip可能跳过少于请求的字节数
        long skipped = 0;
        while (skipped < count) {
            long s = dis.skip(count - skipped);
            // skip may return 0 before the end of the stream; readByte forces progress or throws
            // EOFException, which ends parsing through the outer catch.
            if (s <= 0) {
                // 回退到逐字节读取
                dis.readByte();
                skipped++;
            } else {
                skipped += s;
            }
        }
        return count;
    }

    private int skipValueByType(DataInputStream dis, int type, int idSize) throws IOException {
        // Values use HPROF basic type codes; code 2 is an object reference as wide as an ID, and
        // unknown codes consume nothing.
        int size = switch (type) {
            case 2 -> idSize;    // 对象
            case 4 -> 1;         // 布尔 (boolean)
            case 5 -> 2;         // 字符 (char)
            case 6 -> 4;         // 浮点 (float)
            case 7 -> 8;         // 双精度 (double)
            case 8 -> 1;         // 字节 (byte)
            case 9 -> 2;         // 短整型 (short)
            case 10 -> 4;        // 整型 (int)
            case 11 -> 8;        // 长整型 (long)
            default -> 0;
        };
        return (int) skipBytes(dis, size);
    }

    /**
     * Object type 2 is not listed and, like any unknown code, counts as 1 byte.
     */
    private int primitiveSize(int type) {
        return switch (type) {
            case 4 -> 1;  // 布尔 (boolean)
            case 5 -> 2;  // 字符 (char)
            case 6 -> 4;  // 浮点 (float)
            case 7 -> 8;  // 双精度 (double)
            case 8 -> 1;  // 字节 (byte)
            case 9 -> 2;  // 短整型 (short)
            case 10 -> 4; // 整型 (int)
            case 11 -> 8; // 长整型 (long)
            default -> 1;
        };
    }

    /**
     * Reads header bytes up to and including the zero terminator.
     */
    private void skipNullTerminatedString(DataInputStream dis) throws IOException {
        while (dis.readUnsignedByte() != 0) {
            // 继续读取直到终止空字节
        }
    }

    // ==================== 结果查询 ====================

    /**
     * 获取缓存中所有Mod的结果，按精确保留字节降序排序。
     */
    public List<ModRetainedHeap> getSortedResults() {
        // Copies the values so the sort does not touch the unmodifiable snapshot; the largest byte
        // total comes first.
        List<ModRetainedHeap> list = new ArrayList<>(snapshot.values());
        list.sort((a, b) -> Long.compare(b.retainedBytes, a.retainedBytes));
        return list;
    }

    /**
     * 通过modId获取特定Mod的结果。
     * 如果mod不在结果中则返回null。
     */
    public ModRetainedHeap getModRetainedHeap(String modId) {
        // Returns null when the mod is absent or no analysis has completed.
        return snapshot.get(modId);
    }

    /**
     * 获取缓存结果（不可修改视图）。
     */
    public Map<String, ModRetainedHeap> getCache() {
        // The same unmodifiable map from the last successful run, or an empty map before the
        // first.
        return snapshot;
    }

    /**
     * 检查是否有可用的分析结果。
     */
    public boolean hasData() {
        // Stays true after a later failed run, because ERROR keeps the previous snapshot.
        return !snapshot.isEmpty();
    }

    /**
     * 重置状态为IDLE。
     */
    public void resetState() {
        // Leaves snapshot and lastAnalysisTime intact and does not cancel a running doAnalysis,
        // which keeps setting state as it goes.
        state.set(State.IDLE);
        progress = 0;
        statusMessage = "";
        analysisStartTime = 0;
    }

    /**
     * 检查当前分析是否已卡住/超时（超过5分钟仍处于DUMPING/PARSING）。
     */
    public boolean isStuck() {
        // True only in DUMPING or PARSING with a recorded start; started at time t, a check at t +
        // 300001 ms returns true.
        State current = state.get();
        if (current != State.DUMPING && current != State.PARSING) {
            return false;
        }
        long start = analysisStartTime;
        return start > 0 && (System.currentTimeMillis() - start) > STUCK_TIMEOUT_MS;
    }

    /**
     * 关闭后台执行器。
     */
    public void shutdown() {
        // shutdownNow interrupts the worker thread; a later startAnalysis builds a new executor.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    // ==================== 单线程解析 ====================

    /**
     * 单线程HPROF解析: 逐记录扫描文件，
     * 在遇到HEAP_DUMP段时即时解析。
     */
    private Map<String, ModRetainedHeap> parseHprofSingleThreaded(Path hprofPath, PackageModMapper mapper, long fileSize) throws IOException {
        // stringTable maps string ID to text, classObjToNameStringId maps class object ID to name
        // string ID, and classObjToName holds the dotted names resolved so far.
        Map<Long, String> stringTable = new HashMap<>();
        Map<Long, Long> classObjToNameStringId = new HashMap<>();
        Map<Long, String> classObjToName = new HashMap<>();
        Map<String, long[]> modAccum = new HashMap<>();
        Map<String, Set<Long>> modClassSets = new HashMap<>();
        long processedBytes = 0;
        int recordCount = 0;

        // A 1 MiB buffer keeps the many small reads from turning into separate system calls.
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(hprofPath), 1024 * 1024))) {
            // 跳过文件标头: null终止字符串 + idSize(4字节) + timestamp(8字节)
            skipNullTerminatedString(dis);
            // ID width for every later ID read; readId treats 4 specially and reads 8 bytes
            // otherwise.
            int idSize = dis.readInt();
            dis.readLong(); // timestamp
            // Counts the ID size and timestamp but not the header string; this only affects the
            // progress figure.
            processedBytes += 12;

            MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: idSize={}", idSize);

            // 单遍扫描: 在构建字符串表和类转储时即时解析HEAP_DUMP段
            try {
                while (true) {
                    // Each record header is 9 bytes: tag, timestamp and body length. Hitting end
                    // of file here throws EOFException, which is the normal end of the loop.
                    int tag = dis.readUnsignedByte();
                    dis.readInt(); // timestamp
                    int bodyLen = dis.readInt();
                    processedBytes += 1 + 4 + 4 + bodyLen;
                    recordCount++;

                    // Progress is updated every 50000 records; with half the file processed it is
                    // 30 + 30 = 60, capped at 90.
                    if (recordCount % 50000 == 0) {
                        int newProgress = 30 + (int) (60.0 * processedBytes / fileSize);
                        progress = Math.min(90, newProgress);
                    }

                    if (tag == 0x01) {
                        // STRING_IN_UTF8: stringId + utf8_bytes
                        long stringId = readId(dis, idSize);
                        int utf8Len = bodyLen - idSize;
                        // Strings of 10,000,000 bytes or more are skipped and never enter the
                        // table, so any class named by one stays unresolved.
                        if (utf8Len > 0 && utf8Len < 10_000_000) {
                            byte[] utf8 = new byte[utf8Len];
                            dis.readFully(utf8);
                            stringTable.put(stringId, new String(utf8, StandardCharsets.UTF_8));
                        } else if (utf8Len > 0) {
                            skipBytes(dis, utf8Len);
                        } else {
                            // A body no longer than the ID leaves a zero or negative length,
                            // stored as an empty string.
                            stringTable.put(stringId, "");
                        }
                    } else if (tag == 0x02) {
                        // LOAD_CLASS
                        dis.readInt(); // loadSerialNumber
                        // LOAD_CLASS body: serial u4, class object ID, stack trace serial u4, name
                        // string ID.
                        long classObjId = readId(dis, idSize);
                        dis.readInt(); // stackTraceSerialNumber
                        long nameStringId = readId(dis, idSize);
                        classObjToNameStringId.put(classObjId, nameStringId);
                    } else if (tag == 0x0C || tag == 0x1C) {
                        // HEAP_DUMP / HEAP_DUMP_SEGMENT — 即时解析（单遍）
                        // 此时stringTable和classObjToNameStringId已知
                        resolveRemainingClassNames(stringTable, classObjToNameStringId, classObjToName);
                        parseHeapDumpSegment(dis, bodyLen, idSize, classObjToName, modAccum, modClassSets, mapper);
                    } else {
                        // Any other record type is skipped by its declared body length.
                        skipBytes(dis, bodyLen);
                    }
                }
            } catch (EOFException e) {
                // 正常的文件结束
            }
        }

        MemoryCatcher.LOGGER.info("HeapDumpAnalyzer: parsed {} records, {} strings, {} classes",
                recordCount, stringTable.size(), classObjToName.size());

        Map<String, ModRetainedHeap> result = new HashMap<>();
        for (Map.Entry<String, long[]> entry : modAccum.entrySet()) {
            long[] val = entry.getValue();
            // classCount comes from the distinct class IDs gathered by accumulate; getOrDefault
            // returns an empty set when none exist.
            var classSet = modClassSets.getOrDefault(entry.getKey(), Collections.emptySet());
            result.put(entry.getKey(), new ModRetainedHeap(entry.getKey(), val[0], val[1], classSet.size()));
        }
        return result;
    }
}

/*
 * Estimates per-mod Metaspace use from the size of each mod file's compiled classes. analyze walks
 * the loaded mod files, sums .class sizes from a directory tree or a jar, multiplies by a tunable
 * factor and stores the results in an immutable map published through a volatile field. Loaded
 * class counts are taken from ClassHistogramAnalyzer's cache, but only after PackageModMapper
 * reports it is initialized, so analyze needs both populated first to get non-zero counts.
 * getModMetaspace, getSortedResults and getCache all read whatever map the last completed analyze
 * published.
 */
package com.bradero.memorycatcher.core;

import com.bradero.memorycatcher.MemoryCatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class MetaspaceEstimator {

    private static final MetaspaceEstimator INSTANCE = new MetaspaceEstimator();

    private static final double DEFAULT_FACTOR = 2.0;

    /**
     * Immutable per-mod result; estimatedMetaspace is the class-file byte total multiplied by the
     * factor in effect when analyze ran.
     */
    public static class ModMetaspaceInfo {
        private final String modId;
        private final int classFileCount;
        private final long totalClassFileSize;
        private final long estimatedMetaspace;
        private final int loadedClassCount;

        public ModMetaspaceInfo(String modId, int classFileCount, long totalClassFileSize, long estimatedMetaspace, int loadedClassCount) {
            this.modId = modId;
            this.classFileCount = classFileCount;
            this.totalClassFileSize = totalClassFileSize;
            this.estimatedMetaspace = estimatedMetaspace;
            this.loadedClassCount = loadedClassCount;
        }

        public String getModId() { return modId; }
        public int getClassFileCount() { return classFileCount; }
        public long getTotalClassFileSize() { return totalClassFileSize; }
        public long getEstimatedMetaspace() { return estimatedMetaspace; }
        public int getLoadedClassCount() { return loadedClassCount; }
    }

    /**
     * Replaced wholesale at the end of analyze rather than mutated, so a reader never sees a
     * half-filled map; it stays empty until an analyze completes.
     */
    private volatile Map<String, ModMetaspaceInfo> snapshot = Collections.emptyMap();
    private volatile boolean initialized = false;

    private double factor = DEFAULT_FACTOR;

    private MetaspaceEstimator() {}

    public static MetaspaceEstimator getInstance() {
        return INSTANCE;
    }

    public void setFactor(double factor) {
        // Clamps to the range 1.0 to 5.0: 0.5 becomes 1.0 and 7.0 becomes 5.0. The new value only
        // affects later analyze calls.
        this.factor = Math.max(1.0, Math.min(factor, 5.0));
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void analyze() {
        long startTime = System.currentTimeMillis();
        Map<String, ModMetaspaceInfo> result = new HashMap<>();

        ModList modList = ModList.get();
        // Returning here leaves initialized false and keeps the previous snapshot.
        if (modList == null) return;

        Map<String, Integer> loadedClassCounts = countLoadedClasses();

        for (IModFileInfo modFileInfo : modList.getModFiles()) {
            IModFile modFile = modFileInfo.getFile();
            List<IModInfo> mods = modFileInfo.getMods();
            if (mods.isEmpty()) continue;

            // A mod file can declare several mods; the whole file's classes are credited to the
            // first mod's ID only.
            String modId = mods.get(0).getModId();
            if ("minecraft".equals(modId)) continue;

            try {
                ClassFileStat stat = scanClassFiles(modFile);
                // The cast truncates: 1,234,567 bytes at factor 1.5 is 1,851,850.5, stored as
                // 1,851,850.
                long estimated = (long) (stat.totalSize * factor);
                int loaded = loadedClassCounts.getOrDefault(modId, 0);

                result.put(modId, new ModMetaspaceInfo(modId, stat.count, stat.totalSize, estimated, loaded));
            } catch (Exception e) {
                MemoryCatcher.LOGGER.warn("MetaspaceEstimator: failed to scan mod {}", modId, e);
            }
        }

        snapshot = Collections.unmodifiableMap(result);
        initialized = true;

        MemoryCatcher.LOGGER.info("MetaspaceEstimator: analyzed {} mods in {}ms (factor={})",
                result.size(), System.currentTimeMillis() - startTime, factor);
    }

    private record ClassFileStat(int count, long totalSize) {}

    private ClassFileStat scanClassFiles(IModFile modFile) throws IOException {
        Path filePath = modFile.getFilePath();
        if (Files.isDirectory(filePath)) {
            return scanClassFilesInDir(filePath);
        } else if (filePath.toString().endsWith(".jar")) {
            return scanClassFilesInJar(filePath);
        }
        // Paths that are neither a directory nor a .jar yield zero count and size, so that mod
        // still gets an entry with zeros.
        return new ClassFileStat(0, 0);
    }

    private ClassFileStat scanClassFilesInDir(Path root) throws IOException {
        int count = 0;
        long totalSize = 0;

        // try-with-resources closes the stream, since Files.walk holds open directory handles
        // until closed.
        try (Stream<Path> walk = Files.walk(root)) {
            var classFiles = walk
                    .filter(p -> p.toString().endsWith(".class"))
                    .toList();
            for (Path p : classFiles) {
                count++;
                // If Files.size throws, the whole directory scan is aborted and the failure
                // reaches analyze's per-mod catch.
                totalSize += Files.size(p);
            }
        }
        return new ClassFileStat(count, totalSize);
    }

    private ClassFileStat scanClassFilesInJar(Path jarPath) throws IOException {
        int count = 0;
        long totalSize = 0;

        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class") && !entry.isDirectory()) {
                    count++;
                    // getSize returns -1 when the size is unknown; such entries still add to count
                    // but add nothing to totalSize.
                    long size = entry.getSize();
                    if (size > 0) {
                        totalSize += size;
                    }
                }
            }
        }
        return new ClassFileStat(count, totalSize);
    }

    private Map<String, Integer> countLoadedClasses() {
        PackageModMapper mapper = PackageModMapper.getInstance();
        // The mapper is only checked for readiness here, not otherwise used.
        if (!mapper.isInitialized()) {
            MemoryCatcher.LOGGER.warn("MetaspaceEstimator: PackageModMapper not initialized, loaded class counts will be empty");
            return Collections.emptyMap();
        }

        Map<String, Integer> counts = new HashMap<>();

        ClassHistogramAnalyzer histoAnalyzer = ClassHistogramAnalyzer.getInstance();
        // Without histogram data the map stays empty, so every mod's loaded class count defaults
        // to 0 in analyze.
        if (histoAnalyzer.hasData()) {
            for (var entry : histoAnalyzer.getCache().entrySet()) {
                counts.put(entry.getKey(), entry.getValue().getClassCount());
            }
        }

        return counts;
    }

    public ModMetaspaceInfo getModMetaspace(String modId) {
        return snapshot.get(modId);
    }

    public List<ModMetaspaceInfo> getSortedResults() {
        List<ModMetaspaceInfo> list = new ArrayList<>(snapshot.values());
        // Each call sorts a fresh copy in descending order of estimated metaspace.
        list.sort((a, b) -> Long.compare(b.estimatedMetaspace, a.estimatedMetaspace));
        return list;
    }

    public Map<String, ModMetaspaceInfo> getCache() {
        // Returns the published unmodifiable map itself rather than a copy.
        return snapshot;
    }
}

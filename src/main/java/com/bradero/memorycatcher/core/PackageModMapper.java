package com.bradero.memorycatcher.core;

import com.bradero.memorycatcher.MemoryCatcher;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Maps Java packages to mod IDs by scanning all class names in each mod's JAR/directory.
 * 
 * <p>This is the key component for achieving per-mod memory attribution.
 * It walks through the mod files and builds a package → modId mapping.
 * Later, for each class in an analysis result, we look up which mod its package belongs to.
 * 
 * <p>The "minecraft" and "neoforge" mod files are not scanned.
 */
public class PackageModMapper {
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final PackageModMapper INSTANCE = new PackageModMapper();

    /** package prefix → modId */
    private final Map<String, String> packageToModId = new ConcurrentHashMap<>();
    
    /** Sorted package names (longest first) for prefix matching */
    private volatile List<String> sortedPrefixes = Collections.emptyList();
    
    /** modId → set of package prefixes */
    private final Map<String, Set<String>> modToPackages = new ConcurrentHashMap<>();

    /** Whether the mapping has been built */
    private volatile boolean initialized = false;

    /**
     * Private so the shared instance is the only one; all callers go through getInstance.
     */
    private PackageModMapper() {}

    public static PackageModMapper getInstance() {
        return INSTANCE;
    }

    /**
     * Check if the mapping has been built.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Build the package → modId mapping by scanning all mod files.
     * Should be called after all mods are loaded (FMLLoadComplete or similar).
     */
    public void buildMappings() {
        // Clearing first makes a rebuild start from nothing. Mod files removed since the last
        // build leave no stale entries.
        long startTime = System.currentTimeMillis();
        packageToModId.clear();
        modToPackages.clear();

        ModList modList = ModList.get();
        // Returning here leaves initialized unchanged. On a first build it stays false, which
        // ModLoadingTracker reports as an error.
        if (modList == null) {
            MemoryCatcher.LOGGER.warn("PackageModMapper: ModList.get() returned null, cannot build mappings!");
            return;
        }

        if (modList.getModFiles().isEmpty()) {
            MemoryCatcher.LOGGER.warn("PackageModMapper: ModList has no mod files!");
        }

        // Scan each mod file
        for (IModFileInfo modFileInfo : modList.getModFiles()) {
            IModFile modFile = modFileInfo.getFile();
            List<IModInfo> mods = modFileInfo.getMods();
            
            // A file with no mods has no ID to attribute its classes to, so it is not scanned.
            if (mods.isEmpty()) {
                continue;
            }
            
            // The first mod ID in a file is the primary one
            String primaryModId = mods.get(0).getModId();
            
            // Skip built-in framework 'mods'
            if ("minecraft".equals(primaryModId) || "neoforge".equals(primaryModId)) {
                // Framework files add no packages, so their classes resolve to "unknown" unless a
                // scanned mod's prefix matches them.
                continue;
            }

            // A failure here is logged and only this file is skipped. Nothing from it is added,
            // because the puts run only after scanPackages returns.
            try {
                Set<String> packages = scanPackages(modFile);
                if (packages.isEmpty()) {
                    MemoryCatcher.LOGGER.debug("PackageModMapper: no packages found for mod {}", primaryModId);
                }
                for (String pkg : packages) {
                    // A package found in several mod files maps to the last one scanned.
                    // modToPackages still lists it under each of those mods.
                    packageToModId.put(pkg, primaryModId);
                }
                modToPackages.put(primaryModId, packages);
            } catch (Exception e) {
                MemoryCatcher.LOGGER.warn("Failed to scan packages for mod: {}", primaryModId, e);
            }
        }

        // Build sorted prefixes for longest-prefix matching
        List<String> prefixes = new ArrayList<>(packageToModId.keySet());
        // Longest first, so the most specific prefix wins. With "com.a.b" and "com.a" both mapped,
        // package "com.a.b.c" resolves to "com.a.b". Ties in length cannot both be prefixes of the
        // same package unless they are equal, so their order does not matter.
        prefixes.sort((a, b) -> Integer.compare(b.length(), a.length())); // longest first
        // Readers see either the old or the new list whole, because a fresh list is published
        // through the volatile field.
        this.sortedPrefixes = Collections.unmodifiableList(prefixes);
        // Set last, so a true value means the prefix list has already been published.
        this.initialized = true;

        // Log summary
        if (packageToModId.isEmpty()) {
            MemoryCatcher.LOGGER.warn("PackageModMapper: No packages mapped! Check if mod files are accessible.");
        }

        MemoryCatcher.LOGGER.info("PackageModMapper: built {} package mappings for {} mods in {}ms",
                packageToModId.size(), modToPackages.size(), System.currentTimeMillis() - startTime);
    }

    /**
     * Scan all class entries in a mod file to extract unique package names.
     */
    private Set<String> scanPackages(IModFile modFile) throws IOException {
        Set<String> packages = new HashSet<>();
        Path filePath = modFile.getFilePath();

        // A path that is neither a directory nor a ".jar" yields an empty set. The caller logs
        // this at debug level.
        if (Files.isDirectory(filePath)) {
            // Development environment: loose directories
            scanDirectory(filePath, packages);
        } else if (filePath.toString().endsWith(".jar")) {
            // Production: JAR file
            scanJar(filePath, packages);
        }

        return packages;
    }

    private void scanDirectory(Path root, Set<String> packages) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> p.toString().endsWith(".class"))
                .forEach(p -> {
                    Path relative = root.relativize(p);
                    // Both the platform separator and "/" are replaced, so the result is dotted on
                    // any OS. For example, "com/example/Foo.class" becomes
                    // "com.example.Foo.class".
                    String className = relative.toString()
                        .replace(FileSystems.getDefault().getSeparator(), ".")
                        .replace("/", ".");
                    if (className.endsWith(".class")) {
                        // 6 is the length of ".class".
                        className = className.substring(0, className.length() - 6);
                    }
                    int lastDot = className.lastIndexOf('.');
                    // lastDot > 0 skips classes in the default package, which have no package to
                    // map.
                    if (lastDot > 0) {
                        packages.add(className.substring(0, lastDot));
                    }
                });
        }
    }

    private void scanJar(Path jarPath, Set<String> packages) throws IOException {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            int classCount = 0;
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.endsWith(".class") && !entry.isDirectory()) {
                    String className = name.replace('/', '.').replace('\\', '.');
                    // Strips ".class" (6 chars). "com/example/Foo$Bar.class" becomes
                    // "com.example.Foo$Bar", giving package "com.example". Inner classes therefore
                    // share their outer class's package.
                    className = className.substring(0, className.length() - 6);
                    int lastDot = className.lastIndexOf('.');
                    // Entries without a dot, such as "module-info", add no package and are not
                    // counted.
                    if (lastDot > 0) {
                        packages.add(className.substring(0, lastDot));
                        classCount++;
                    }
                }
            }
            MemoryCatcher.LOGGER.debug("PackageModMapper: scanned {} classes from {}", classCount, jarPath.getFileName());
        }
    }

    /**
     * Look up which mod ID owns the given class package.
     * Uses longest-prefix matching.
     *
     * @param className fully qualified class name (e.g., "com.example.mod.MyClass")
     * @return mod ID, or "unknown" if no match
     */
    public String getModId(String className) {
        if (className == null || className.isEmpty()) {
            return "unknown";
        }
        
        // Extract package from class name
        int lastDot = className.lastIndexOf('.');
        // "com.example.mod.MyClass" gives "com.example.mod". A name with no dot is used whole as
        // the package.
        String pkg = lastDot > 0 ? className.substring(0, lastDot) : className;

        // Direct match first
        String modId = packageToModId.get(pkg);
        if (modId != null) {
            return modId;
        }

        // Try prefix matching using sorted prefixes (longest first)
        for (String prefix : sortedPrefixes) {
            // Only reached when no exact package entry exists. The first hit is the longest mapped
            // prefix.
            if (pkg.startsWith(prefix + ".")) {
                return packageToModId.get(prefix);
            }
        }

        return "unknown";
    }

    /**
     * Get all packages associated with a mod.
     */
    public Set<String> getPackagesForMod(String modId) {
        return modToPackages.getOrDefault(modId, Collections.emptySet());
    }

    /**
     * Get all mapped mod IDs.
     */
    public Set<String> getMappedModIds() {
        return Collections.unmodifiableSet(modToPackages.keySet());
    }

    /**
     * Get the total number of package mappings.
     */
    public int getMappingCount() {
        return packageToModId.size();
    }
}

// Stand-in for FML's ModList (NeoForge's loader is not served by any registry): the mod files and
// mods the loader found, "minecraft" and "neoforge" among them. Null until the loader has run.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static ModList instance;

    private final List<IModFileInfo> modFiles;

    ModList(List<IModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
        instance = this;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }

    public List<IModInfo> getMods() {
        return modFiles.stream().flatMap(f -> f.getMods().stream()).toList();
    }
}

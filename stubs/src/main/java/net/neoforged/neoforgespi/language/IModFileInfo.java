// Stand-in for NeoForge's IModFileInfo (NeoForge is not served by any registry): a mod file and
// the mods it declares.
package net.neoforged.neoforgespi.language;

import java.util.List;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}

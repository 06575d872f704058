// Stand-in for NeoForge's IModFile (NeoForge is not served by any registry): a mod jar or
// directory.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}

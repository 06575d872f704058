// Stand-in for NeoForge's IModInfo (NeoForge is not served by any registry): one mod of a mod
// file, as its META-INF/neoforge.mods.toml describes it.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();
}

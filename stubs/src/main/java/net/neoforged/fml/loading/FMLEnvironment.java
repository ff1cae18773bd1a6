// Stand-in for NeoForge's FMLEnvironment: the dist the launcher set.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}

// Stand-in for Minecraft's TextureManager: the registered dynamic textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private int counter;

    public ResourceLocation register(String name, DynamicTexture texture) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + (++counter));
        textures.put(id, texture);
        return id;
    }

    /**
     * Replaces any texture under this id unclosed; Minecraft closes the replaced one.
     */
    public void register(ResourceLocation id, DynamicTexture texture) { textures.put(id, texture); }

    public void release(ResourceLocation id) {
        DynamicTexture t = textures.remove(id);
        if (t != null) t.close();
    }
}

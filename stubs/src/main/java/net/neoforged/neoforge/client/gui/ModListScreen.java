// Stand-in for NeoForge's mod list: one row per loaded mod, with a Config button for a mod that
// registered an IConfigScreenFactory.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.ModDiscovery;

public class ModListScreen extends Screen {
    private final Screen parent;

    public ModListScreen(Screen parent) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int y = 40;
        // Rows sit a fixed 24 pixels apart, with no scrolling or search.
        for (ModContainer mod : ModDiscovery.loadedMods()) {
            int rowY = y;
            mod.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> addRenderableWidget(
                Button.builder(Component.translatable("fml.menu.mods.config"), b -> minecraft.setScreen(factory.createScreen(mod, this)))
                    .bounds(width / 2 + 40, rowY, 80, 20).build()));
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> minecraft.setScreen(parent)).bounds(width / 2 - 75, height - 28, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        int y = 46;
        for (ModContainer mod : ModDiscovery.loadedMods()) {
            // Shows the mod id where the real list shows each mod's display name.
            g.drawString(font, mod.getModId(), width / 2 - 120, y, 0xFFFFFF);
            y += 24;
        }
    }
}

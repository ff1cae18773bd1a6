// Stand-in for Minecraft's title screen with NeoForge's buttons: Singleplayer, Multiplayer, Realms,
// NeoForge's Mods row, then Language, Options, Quit and Accessibility, under their vanilla
// translation keys.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforge.client.gui.widget.ModsButton;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 36;
        // Singleplayer, Multiplayer, Realms, Language, Options and Accessibility do nothing here,
        // where Minecraft's open their screens.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> {}).bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> {}).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), b -> {}).bounds(x, y + 48, 200, 20).build());
        addRenderableWidget(new ModsButton(Button.builder(Component.translatable("fml.menu.mods"), b -> minecraft.setScreen(new ModListScreen(this))).bounds(x, y + 72, 200, 20)));
        addRenderableWidget(Button.builder(Component.translatable("options.language"), b -> {}).bounds(x - 24, y + 108, 20, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {}).bounds(x, y + 108, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop()).bounds(x + 102, y + 108, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("options.accessibility"), b -> {}).bounds(x + 204, y + 108, 20, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Draws the word as plain text where Minecraft draws its logo image and splash text.
        g.drawCenteredString(font, "MINECRAFT", width / 2, 30, 0xFFFFFF);
    }
}

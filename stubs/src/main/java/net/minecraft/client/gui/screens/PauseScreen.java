// Stand-in for Minecraft's in-game pause menu: Back to Game, Advancements, Statistics, Give
// Feedback, Report Bugs, Mods, Options, Open to LAN and Disconnect, under their vanilla keys.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.translatable("menu.game")); }

    @Override
    protected void init() {
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.setScreen(null)).bounds(x, y, 204, 20).build());
        // Advancements through Open to LAN do nothing here, where in Minecraft each opens a screen
        // or link.
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements"), b -> {}).bounds(x, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.stats"), b -> {}).bounds(x + 106, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.sendFeedback"), b -> {}).bounds(x, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.reportBugs"), b -> {}).bounds(x + 106, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {}).bounds(x, y + 72, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), b -> {}).bounds(x + 106, y + 72, 98, 20).build());
        // Only opens the title screen, where Minecraft's Disconnect also leaves the world.
        addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"), b -> minecraft.setScreen(new TitleScreen())).bounds(x, y + 96, 204, 20).build());
    }
}

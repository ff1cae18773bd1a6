// Stand-in for NeoForge's ModsButton: the title screen's Mods button.
package net.neoforged.neoforge.client.gui.widget;

import net.minecraft.client.gui.components.Button;

public class ModsButton extends Button {
    public ModsButton(Button.Builder builder) { super(builder); }
}

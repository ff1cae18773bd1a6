// Stand-in for Minecraft's CommandBuildContext (passed through, not used by the mod).
package net.minecraft.commands;

public class CommandBuildContext {
}

// Stand-in for Minecraft's server: its folder and world, the task queue of the server thread, the
// command dispatcher with the vanilla commands the mod sends (list, op, deop, kick, ban, say, stop)
// working on the player list, the MOTD, and halt.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The op, deop, kick and ban commands just set a player's own level or drop the player from the
 * map, where the real ones change the op and ban lists.
 */
public class MinecraftServer {
    private final Path serverDirectory;
    private final boolean dedicated;
    private final Commands commands = new Commands();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private String motd = "A Minecraft Server";

    public MinecraftServer(Path serverDirectory, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.dedicated = dedicated;
        registerVanillaCommands();
    }

    public boolean isDedicatedServer() { return dedicated; }

    /**
     * The world folder is always named world here, where the real server's comes from its level
     * storage.
     */
    public Path getWorldPath(LevelResource resource) { return serverDirectory.resolve("world").resolve(resource.id()).normalize(); }

    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() { return consoleSource(line -> System.out.println(line)); }

    /** The console as a command source whose replies go to the given sink. */
    public CommandSourceStack consoleSource(Consumer<String> sink) { return new CommandSourceStack("Server", 4, this, null, sink); }

    public String getMotd() { return motd; }

    public void setMotd(String motd) {
        this.motd = motd;
        System.out.println("[motd] " + motd);
    }

    public Map<String, ServerPlayer> players() { return players; }

    public ServerPlayer join(String name, int opLevel) {
        ServerPlayer p = new ServerPlayer(this, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name), opLevel);
        players.put(name, p);
        return p;
    }

    public void execute(Runnable task) { tasks.add(task); }

    public boolean isRunning() { return running; }

    /** Runs queued tasks until the server stops (the server thread). */
    public void runTasks() throws InterruptedException {
        while (running) {
            Runnable r = tasks.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (r != null) r.run();
        }
    }

    /**
     * Ignores waitForShutdown; the real halt can also wait for the server thread to end.
     */
    public void halt(boolean waitForShutdown) {
        System.out.println("[halt]");
        running = false;
    }

    private void registerVanillaCommands() {
        var d = commands.getDispatcher();
        d.register(Commands.literal("list").executes(c -> {
            // The max of 20 is fixed here, where the real server reports its configured player
            // limit.
            c.getSource().sendSuccess(() -> Component.literal("There are " + players.size() + " of a max of 20 players online: "
                + String.join(", ", players.keySet())), false);
            return players.size();
        }));
        d.register(Commands.literal("stop").requires(s -> s.hasPermission(4)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            halt(false);
            return 1;
        }));
        d.registerWithArgument(Commands.literal("say").requires(s -> s.hasPermission(2)), (source, msg) -> {
            String line = "[" + source.getTextName() + "] " + msg;
            System.out.println("[chat] " + line);
            source.sendSuccess(() -> Component.literal(line), false);
            return 1;
        });
        playerCommand("op", (p, s) -> { p.setPermissionLevel(4); return "Made " + p.getScoreboardName() + " a server operator"; });
        playerCommand("deop", (p, s) -> { p.setPermissionLevel(0); return "Made " + p.getScoreboardName() + " no longer a server operator"; });
        playerCommand("kick", (p, s) -> { players.remove(p.getScoreboardName()); return "Kicked " + p.getScoreboardName() + ": Kicked by an operator"; });
        playerCommand("ban", (p, s) -> { players.remove(p.getScoreboardName()); return "Banned " + p.getScoreboardName() + ": Banned by an operator"; });
    }

    /** A command taking one player name as its last word, e.g. "op Alex". */
    private void playerCommand(String name, java.util.function.BiFunction<ServerPlayer, CommandSourceStack, String> action) {
        commands.getDispatcher().registerWithArgument(Commands.literal(name).requires(s -> s.hasPermission(3)), (source, arg) -> {
            ServerPlayer p = arg.contains(" ") ? null : players.get(arg);
            if (p == null) {
                source.sendFailure(Component.literal("No player was found"));
                return 0;
            }
            String reply = action.apply(p, source);
            source.sendSuccess(() -> Component.literal(reply), true);
            return 1;
        });
    }
}

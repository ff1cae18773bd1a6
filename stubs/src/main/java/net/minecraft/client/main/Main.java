// Stand-in for the game client's launcher: loads the mod as NeoForge does (client dist, mod bus,
// client setup, client commands), opens the title screen, then reads one command a line from
// standard input (see the README for the list).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModDiscovery;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Runs the client headless and steers it from standard input, one command per line, where
 * Minecraft's launcher opens a window and runs the render loop, so the mod sees only what these
 * commands call.
 */
public class Main {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
        Map.entry("ENTER", 257), Map.entry("ESCAPE", 256), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259),
        Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264),
        Map.entry("UP", 265), Map.entry("PAGE_UP", 266), Map.entry("PAGE_DOWN", 267), Map.entry("HOME", 268),
        Map.entry("END", 269), Map.entry("SPACE", 32));

    private final Minecraft mc;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Path pickFile;

    public Main(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("mods"));
        Files.createDirectories(gameDir.resolve("config"));
        Files.createDirectories(gameDir.resolve("resourcepacks"));
        System.setProperty("java.awt.headless", "true");
        mc = new Minecraft(gameDir.toFile());
        String pick = System.getenv("DLC_PICK_FILE");
        pickFile = pick != null ? Path.of(pick) : gameDir.resolve(".pick");
        FMLPaths.loadAbsolutePaths(gameDir);
        // Posts FMLClientSetupEvent to each mod's bus in turn on this thread, whereas NeoForge
        // dispatches it to mods in parallel.
        for (ModContainer container : ModDiscovery.loadMods(Dist.CLIENT)) {
            container.getEventBus().post(new FMLClientSetupEvent());
        }
        // Fires the client-command event once at startup, whereas NeoForge fires it when the
        // client receives a server's command tree.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        mc.setScreen(new TitleScreen());
        mc.runTasks();
    }

    public static void main(String[] args) throws IOException {
        String dir = ".";
        for (int i = 0; i < args.length; i++) {
            // Reads only --gameDir and skips every other argument, whereas Minecraft's launcher
            // takes many more options.
            if (args[i].equals("--gameDir") && i + 1 < args.length) dir = args[++i];
        }
        Main main = new Main(Path.of(dir).toAbsolutePath().normalize());
        System.out.println("[client] ready: " + main.describeScreen().lines().findFirst().orElse(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                if (!main.run(line.trim())) break;
            } catch (Exception e) {
                System.out.println("[error] " + e);
            }
            System.out.flush();
        }
        System.exit(0);
    }

    public Minecraft minecraft() { return mc; }

    /** Runs one input command; false on quit. */
    public boolean run(String line) throws Exception {
        String[] w = line.split("\\s+");
        String rest = line.length() > w[0].length() ? line.substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "screen" -> System.out.print(describeScreen());
            case "click" -> click(rest);
            case "clickat" -> {
                int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                mc.mouseClicked(num(w[1]), num(w[2]), button);
                mc.mouseReleased(num(w[1]), num(w[2]), button);
            }
            case "release" -> mc.mouseReleased(num(w[1]), num(w[2]), 0);
            case "drag" -> mc.mouseDragged(num(w[1]), num(w[2]), 0, num(w[3]), num(w[4]));
            case "scroll" -> mc.mouseScrolled(num(w[1]), num(w[2]), 0, num(w[3]));
            case "type" -> rest.chars().forEach(c -> mc.charTyped((char) c));
            case "key" -> {
                String name = rest.toUpperCase();
                Integer code = KEYS.get(name);
                mc.keyPressed(code != null ? code : name.length() == 1 ? name.charAt(0) : -1);
            }
            case "command" -> {
                String c = rest.startsWith("/") ? rest.substring(1) : rest;
                // Runs on a plain CommandSourceStack at level 0, whereas NeoForge runs client
                // commands on its ClientCommandSourceStack.
                clientCommands.execute(c, new CommandSourceStack("Player", 0, null, null, System.out::println));
            }
            case "connect" -> {
                int op = w.length > 2 ? Integer.parseInt(w[2]) : 0;
                mc.connect(new ServerData("Server", w[1]), new LocalPlayer(new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "Player"), op), false);
                mc.setScreen(null);
            }
            case "pause" -> mc.setScreen(new PauseScreen());
            case "disconnect" -> {
                mc.connect(null, null, false);
                mc.setScreen(new TitleScreen());
            }
            case "clipboard" -> mc.keyboardHandler.setClipboard(rest);
            case "pick" -> Files.writeString(pickFile, rest);
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) mc.tick();
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                while (System.currentTimeMillis() < end) {
                    mc.tick();
                    Thread.sleep(50);
                }
                mc.runTasks();
            }
            case "shot" -> {
                // Saves the stub's software-drawn frame, whereas Minecraft's screenshots read the
                // game's framebuffer.
                GuiGraphics g = mc.render(0, 0);
                File f = new File(rest);
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                ImageIO.write(g.image(), "png", f);
                System.out.println("[shot] " + f.getPath());
            }
            case "quit" -> { return false; }
            default -> System.out.println("[error] unknown command: " + w[0]);
        }
        mc.runTasks();
        return !mc.isStopped();
    }

    /** The screen's class and title, its widgets, and the text of a fresh frame. */
    public String describeScreen() {
        Screen s = mc.screen;
        if (s == null) return "screen: none (in game)\n";
        GuiGraphics g = mc.render(0, 0);
        StringBuilder sb = new StringBuilder("screen: " + s.getClass().getName() + " \"" + s.getTitle().getString() + "\"\n");
        for (GuiEventListener child : s.children()) {
            if (child instanceof AbstractWidget w) {
                sb.append(String.format("  widget \"%s\" x=%d y=%d w=%d h=%d active=%s visible=%s%n", w.getMessage().getString(),
                    w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.active, w.visible));
            }
        }
        for (String text : g.drawnText()) sb.append("  text ").append(text).append('\n');
        return sb.toString();
    }

    /** Clicks the first visible widget whose label holds the text, else the first drawn text that does. */
    private void click(String text) {
        Screen s = mc.screen;
        if (s == null) throw new IllegalStateException("no screen");
        mc.render(0, 0);
        for (GuiEventListener child : s.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getMessage().getString().contains(text)) {
                double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
                mc.mouseClicked(x, y, 0);
                mc.mouseReleased(x, y, 0);
                return;
            }
        }
        for (GuiGraphics.DrawnText drawn : mc.render(0, 0).drawnAt()) {
            if (drawn.text().contains(text)) {
                mc.mouseClicked(drawn.x(), drawn.y(), 0);
                mc.mouseReleased(drawn.x(), drawn.y(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("no visible widget or text: " + text);
    }

    private static double num(String s) { return Double.parseDouble(s); }
}

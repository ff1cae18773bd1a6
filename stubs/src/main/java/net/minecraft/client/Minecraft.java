// Stand-in for Minecraft's client: the current screen, the task queue, options, toasts, clipboard,
// the resource-pack folder and the joined server. Mouse input and frames reach the screen through
// the ScreenEvents that the mod listens to, as NeoForge posts them; stop() prints one line.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /**
     * The GUI size here is fixed at 427 by 240, while in the game it follows the window size and
     * the GUI scale.
     */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen screen;
    public LocalPlayer player;
    private ServerData currentServer;
    private boolean singleplayer;
    private boolean stopped;
    private final ToastComponent toasts = new ToastComponent();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager;
    private final PackRepository resourcePackRepository;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private GuiGraphics lastFrame;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory.toPath().resolve("options.txt"));
        this.languageManager = new LanguageManager(options);
        this.resourcePackRepository = new PackRepository(getResourcePackDirectory(), List.of("vanilla"));
        resourcePackRepository.setSelected(options.resourcePacks.isEmpty() ? List.of("vanilla") : options.resourcePacks);
        instance = this;
    }

    public static Minecraft getInstance() {
        // In the game getInstance only returns the running client, but this stub builds one in the
        // working directory on the first call.
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    /** No screen outside a world is the title screen, as in the game. */
    public void setScreen(Screen next) {
        // The game decides this by whether a level is loaded, while this stub looks only at
        // player.
        if (next == null && player == null) next = new TitleScreen();
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /**
     * A task always waits in the queue until runTasks or tick, even when it comes from the client
     * thread, where the game may run it at once.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the client thread's turn). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void stop() {
        stopped = true;
        System.out.println("[stop]");
    }

    public boolean isStopped() { return stopped; }

    public ToastComponent getToasts() { return toasts; }

    public TextureManager getTextureManager() { return textureManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public PackRepository getResourcePackRepository() { return resourcePackRepository; }

    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }

    public CompletableFuture<Void> reloadResourcePacks() {
        // Nothing is reloaded here: the selected packs are printed and a future that has already
        // completed is returned.
        System.out.println("[resources] reloaded: " + resourcePackRepository.getSelectedIds());
        return CompletableFuture.completedFuture(null);
    }

    public ServerData getCurrentServer() { return currentServer; }

    public boolean hasSingleplayerServer() { return singleplayer; }

    /** Joins a server (the launcher's connect command) or leaves it with null. */
    public void connect(ServerData server, LocalPlayer player, boolean singleplayer) {
        this.currentServer = server;
        this.player = player;
        this.singleplayer = singleplayer;
    }

    /** Draws the current screen, posting Render.Post as NeoForge does. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics g = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        Screen s = screen;
        if (s != null) {
            s.render(g, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, mouseX, mouseY, 0f));
        }
        lastFrame = g;
        return g;
    }

    public GuiGraphics lastFrame() { return lastFrame; }

    public boolean mouseClicked(double x, double y, int button) {
        Screen s = screen;
        if (s == null || NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, x, y, button)).isCanceled()) return false;
        return s.mouseClicked(x, y, button);
    }

    public boolean mouseReleased(double x, double y, int button) {
        Screen s = screen;
        if (s == null || NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(s, x, y, button)).isCanceled()) return false;
        return s.mouseReleased(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        Screen s = screen;
        if (s == null || NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(s, x, y, button, dx, dy)).isCanceled()) return false;
        return s.mouseDragged(x, y, button, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        Screen s = screen;
        if (s == null || NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(s, x, y, dx, dy)).isCanceled()) return false;
        return s.mouseScrolled(x, y, dx, dy);
    }

    public boolean keyPressed(int key) {
        Screen s = screen;
        // The scan code and the modifiers are always passed as zero, unlike the game's input
        // handling.
        return s != null && s.keyPressed(key, 0, 0);
    }

    public boolean charTyped(char c) {
        Screen s = screen;
        return s != null && s.charTyped(c, 0);
    }
}

// Stand-in for the dedicated server's launcher: loads the mod as NeoForge does (dedicated-server
// dist), fires Architectury's command registration and SERVER_STARTED, serves Source RCON on
// 127.0.0.1 when server.properties enables it, and reads console commands from standard input:
// `join NAME [OPLEVEL]`, `stop`, or any command run as the console.
package net.minecraft.server;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModDiscovery;

public class Main {
    public static void main(String[] args) throws Exception {
        String dir = ".";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--serverDir") && i + 1 < args.length) dir = args[++i];
        }
        Path serverDir = Path.of(dir).toAbsolutePath().normalize();
        Files.createDirectories(serverDir.resolve("config"));
        FMLPaths.loadAbsolutePaths(serverDir);
        Properties props = new Properties();
        Path propsFile = serverDir.resolve("server.properties");
        if (Files.isRegularFile(propsFile)) {
            try (InputStream in = Files.newInputStream(propsFile)) { props.load(in); }
        }

        ModDiscovery.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(serverDir, true);
        for (CommandRegistrationEvent l : CommandRegistrationEvent.EVENT.listeners()) {
            l.register(server.getCommands().getDispatcher(), new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        }
        // Only SERVER_STARTED fires at start-up here; Architectury on a real server also fires
        // SERVER_STARTING before it.
        for (LifecycleEvent.ServerState l : LifecycleEvent.SERVER_STARTED.listeners()) l.stateChanged(server);
        if (Boolean.parseBoolean(props.getProperty("enable-rcon", "false"))) {
            int port = Integer.parseInt(props.getProperty("rcon.port", "25575"));
            // An empty password still opens the port here and refuses every login, while the
            // vanilla server leaves RCON off when no password is set.
            startRcon(server, port, props.getProperty("rcon.password", ""));
        }
        System.out.println("[server] started in " + serverDir);

        Thread console = new Thread(() -> readConsole(server), "server-console");
        console.setDaemon(true);
        console.start();
        server.runTasks();
        // SERVER_STOPPED never follows here, unlike on a real server.
        for (LifecycleEvent.ServerState l : LifecycleEvent.SERVER_STOPPING.listeners()) l.stateChanged(server);
        System.out.println("[server] stopped");
        System.exit(0);
    }

    private static void readConsole(MinecraftServer server) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty()) continue;
                if (w[0].equals("join") && w.length > 1) {
                    int op = w.length > 2 ? Integer.parseInt(w[2]) : 0;
                    server.execute(() -> {
                        ServerPlayer p = server.join(w[1], op);
                        System.out.println("[server] " + w[1] + " joined the game");
                        for (PlayerEvent.PlayerJoin l : PlayerEvent.PLAYER_JOIN.listeners()) l.join(p);
                    });
                } else if (w[0].equals("stop")) {
                    server.execute(() -> server.halt(false));
                    return;
                } else {
                    String cmd = line.trim();
                    server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), cmd));
                }
            }
        } catch (IOException e) {
            System.err.println("[console] " + e);
        }
    }

    /** Source RCON: a login packet (type 3) with the password, then commands (type 2) answered with type 0. */
    private static void startRcon(MinecraftServer server, int port, String password) throws IOException {
        // Bound to the loopback address only, while the vanilla server binds RCON to server-ip, or
        // to all interfaces when that is blank.
        ServerSocket socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        System.out.println("[rcon] listening on 127.0.0.1:" + socket.getLocalPort());
        Thread t = new Thread(() -> {
            while (server.isRunning()) {
                try {
                    Socket client = socket.accept();
                    Thread c = new Thread(() -> serveRcon(server, client, password), "rcon-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rcon-listener");
        t.setDaemon(true);
        t.start();
    }

    private static void serveRcon(MinecraftServer server, Socket client, String password) {
        try (client; DataInputStream in = new DataInputStream(client.getInputStream()); OutputStream out = client.getOutputStream()) {
            boolean authed = false;
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                byte[] data = new byte[length];
                in.readFully(data);
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                int id = buf.getInt();
                int type = buf.getInt();
                String body = new String(data, 8, Math.max(0, length - 10), StandardCharsets.UTF_8);
                if (type == 3) {
                    authed = !password.isEmpty() && password.equals(body);
                    write(out, authed ? id : -1, 2, "");
                } else if (type == 2 && authed) {
                    CompletableFuture<String> reply = new CompletableFuture<>();
                    StringBuilder sb = new StringBuilder();
                    server.execute(() -> {
                        server.getCommands().performPrefixedCommand(server.consoleSource(line -> sb.append(line.replaceFirst("^\\[(reply|error)\\] ", "")).append('\n')), body);
                        reply.complete(sb.toString().trim());
                    });
                    // The whole reply goes in one packet here, where the vanilla server splits
                    // long replies into chunks of 4096 characters.
                    write(out, id, 0, reply.get());
                } else {
                    // Other packet types also get the login-failure reply here, while the vanilla
                    // server answers them with an Unknown request message.
                    write(out, -1, 2, "");
                }
            }
        } catch (Exception ignored) {
            // the client closed the connection
        }
    }

    private static void write(OutputStream out, int id, int type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(14 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(10 + b.length).putInt(id).putInt(type).put(b).put((byte) 0).put((byte) 0);
        out.write(buf.array());
        out.flush();
    }
}

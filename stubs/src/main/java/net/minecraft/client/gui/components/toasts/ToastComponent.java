// Stand-in for Minecraft's ToastComponent: the client's toast area; a toast prints one line.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<String> shown = new ArrayList<>();

    public void show(String title, String message) {
        String line = title + " | " + message;
        shown.add(line);
        System.out.println("[toast] " + line);
    }

    public List<String> shown() { return shown; }
}

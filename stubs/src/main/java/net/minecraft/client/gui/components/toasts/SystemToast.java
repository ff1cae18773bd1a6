// Stand-in for Minecraft's SystemToast: a titled message shown through the ToastComponent.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    /**
     * Ignores the id, so a repeated call prints a new line where Minecraft updates the toast
     * already shown under that id.
     */
    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        toasts.show(title.getString(), message == null ? "" : message.getString());
    }

    public static void add(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        addOrUpdate(toasts, id, title, message);
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
        public static final SystemToastId NARRATOR_TOGGLE = new SystemToastId();
    }
}

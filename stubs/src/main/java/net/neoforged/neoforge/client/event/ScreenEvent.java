// Stand-in for NeoForge's ScreenEvent family: a screen's init and render (Post) and its mouse
// input (Pre, which can be cancelled).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        public void addListener(GuiEventListener listener) { getScreen().addEventListener(listener); }

        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        /**
         * Keeps only the screen and graphics; the mouse position and partial tick are dropped, so
         * there are no getters for them as the real event has.
         */
        protected Render(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = g;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) { super(screen, g, mouseX, mouseY, partialTick); }
        }
    }

    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX, mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final int button;

        protected MouseButtonPressed(Screen screen, double x, double y, int button) {
            super(screen, x, y);
            this.button = button;
        }

        public int getButton() { return button; }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, double x, double y, int button) { super(screen, x, y, button); }
        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {
        private final int button;

        protected MouseButtonReleased(Screen screen, double x, double y, int button) {
            super(screen, x, y);
            this.button = button;
        }

        public int getButton() { return button; }

        public static class Pre extends MouseButtonReleased implements ICancellableEvent {
            public Pre(Screen screen, double x, double y, int button) { super(screen, x, y, button); }
        }
    }

    public abstract static class MouseDragged extends MouseInput {
        private final int mouseButton;
        private final double dragX, dragY;

        protected MouseDragged(Screen screen, double x, double y, int mouseButton, double dragX, double dragY) {
            super(screen, x, y);
            this.mouseButton = mouseButton;
            this.dragX = dragX;
            this.dragY = dragY;
        }

        public int getMouseButton() { return mouseButton; }
        public double getDragX() { return dragX; }
        public double getDragY() { return dragY; }

        public static class Pre extends MouseDragged implements ICancellableEvent {
            public Pre(Screen screen, double x, double y, int b, double dx, double dy) { super(screen, x, y, b, dx, dy); }
        }
    }

    public abstract static class MouseScrolled extends MouseInput {
        private final double scrollDeltaX, scrollDeltaY;

        protected MouseScrolled(Screen screen, double x, double y, double dx, double dy) {
            super(screen, x, y);
            this.scrollDeltaX = dx;
            this.scrollDeltaY = dy;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }
        public double getScrollDeltaY() { return scrollDeltaY; }

        public static class Pre extends MouseScrolled implements ICancellableEvent {
            public Pre(Screen screen, double x, double y, double dx, double dy) { super(screen, x, y, dx, dy); }
        }
    }
}

/*
 * Static helpers that screens call for backgrounds, widget rendering, toasts, checkbox creation
 * and scroll forwarding. Each wraps a single Minecraft or malilib call behind a @JvmStatic entry
 * point, so Java callers reach it without the object instance. The nested MouseScroll screen
 * narrows scroll handling to the vertical delta.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiListBase
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Checkbox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.client.gui.components.toasts.ToastComponent
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

object DlcScreenCompat {

    @JvmStatic
    fun renderBackground(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        screen.renderBackground(guiGraphics, mouseX, mouseY, partialTick)
    }

    @JvmStatic
    fun renderModalBackground(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(screen, guiGraphics, mouseX, mouseY, partialTick)
        // The fill is drawn after the standard background and spans the whole screen size, so
        // modal content sits on top of a filled layer.
        guiGraphics.fill(0, 0, screen.width, screen.height, 0xC0101010.toInt())
    }

    @JvmStatic
    fun addOrUpdatePeriodicNotification(toasts: Any?, title: Component, description: Component) {
        // Anything that is not a ToastComponent, null included, throws rather than silently
        // dropping the notification.
        val toastComponent = toasts as? ToastComponent
            ?: throw IllegalStateException("Failed to resolve ToastComponent for periodic notification")
        // Using the fixed periodic-notification id makes repeated calls reuse one toast instead of
        // stacking new ones.
        SystemToast.addOrUpdate(
            toastComponent,
            SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
            title,
            description
        )
    }

    @JvmStatic
    fun createCheckbox(font: Font, x: Int, y: Int, width: Int, height: Int, label: Component, selected: Boolean): Checkbox {
        return Checkbox.builder(label, font)
            .pos(x, y)
            .maxWidth(width)
            .selected(selected)
            .build()
    }

    @JvmStatic
    fun renderWidgets(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Only Renderable children are drawn, in children() order, so later ones paint over
        // earlier ones.
        for (child in screen.children()) {
            if (child is Renderable) {
                child.render(guiGraphics, mouseX, mouseY, partialTick)
            }
        }
    }

    @JvmStatic
    fun invokeCompatibleMouseScroll(target: GuiListBase<*, *, *>, mouseX: Int, mouseY: Int, deltaX: Double, deltaY: Double): Boolean {
        return target.onMouseScrolled(mouseX, mouseY, deltaX, deltaY)
    }

    abstract class MouseScroll(title: Component) : Screen(title) {
        /**
         * The horizontal delta is dropped, so subclasses see only the vertical one.
         */
        override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
            return handleCompatibleMouseScrolled(mouseX, mouseY, vertical)
        }

        protected abstract fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean
    }
}

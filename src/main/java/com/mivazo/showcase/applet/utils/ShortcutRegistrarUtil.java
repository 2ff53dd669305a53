/*
 * Holds one static ShortcutRegistrar and wires Swing buttons and menu items to actions under
 * Alt+key shortcuts. init must run before configureButton or configureJMenuItem, because both call
 * addShortcut on the stored registrar, which stays null until init is called.
 */
package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.utils.wigets.ShortcutRegistrar;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Saves keystrokes from having to constantly put in a modifier into this class.
 *
 */
public class ShortcutRegistrarUtil {

    /**
     * Shared by every caller in the class loader; each call to init replaces it.
     */
    private static ShortcutRegistrar shortcutRegistrar;

    private ShortcutRegistrarUtil() {

    }

    public static void init(ShortcutRegistrar shortcutRegistrar) {
        ShortcutRegistrarUtil.shortcutRegistrar = shortcutRegistrar;
    }

    public static ShortcutRegistrar getShortcutRegistrar() {
        return shortcutRegistrar;
    }

    public static KeyStroke getKeyStroke(int keyEvent) {
        // Always combines the key with the Alt modifier, so KeyEvent.VK_S gives Alt+S.
        return KeyStroke.getKeyStroke(keyEvent, KeyEvent.ALT_MASK);
    }

    public static void configureButton(AbstractButton button, int keyEvent, Action action) {
        KeyStroke keyStroke = ShortcutRegistrarUtil.getKeyStroke(keyEvent);
        button.addActionListener(action);
        button.setMnemonic(keyEvent);
        ShortcutRegistrarUtil.getShortcutRegistrar().addShortcut(keyStroke, action);
    }

    public static void configureJMenuItem(JMenuItem menuItem, int keyEvent, Action action) {
        menuItem.setAccelerator(getKeyStroke(keyEvent));
        // A menu item gets the accelerator as well as the mnemonic, listener and registration that
        // configureButton adds.
        configureButton(menuItem, keyEvent, action);
    }


}

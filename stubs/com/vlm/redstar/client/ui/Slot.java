package com.vlm.redstar.client.ui;

/**
 * Stand-in for the host client's UI settings: whether sound and vibration are on. Both start on;
 * the game's sound key switches soundEnabled.
 */
public final class Slot {

    public static boolean soundEnabled = true;

    public static boolean vibrationEnabled = true;
}

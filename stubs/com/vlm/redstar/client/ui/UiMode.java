package com.vlm.redstar.client.ui;

/**
 * Stand-in for the host client's UI settings: whether the HUD shows the hint in place of the
 * sound and menu labels. Off unless hintLayout is set.
 */
public final class UiMode {

    public static boolean hintLayout = false;

    public static boolean isHintLayout() {
        return hintLayout;
    }
}

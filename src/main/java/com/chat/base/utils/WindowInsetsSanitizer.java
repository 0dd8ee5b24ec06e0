/*
 * Returns window insets in which every negative side is raised to zero. This covers each listed
 * inset type, both visible and ignoring-visibility values, and the legacy system-window and stable
 * insets. The first negative value found creates a builder seeded from the source, so unaffected
 * types keep their values. When nothing is negative, the source object itself is returned.
 */
package com.chat.base.utils;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * Clamps negative platform insets to zero before they are used for padding.
 */
public final class WindowInsetsSanitizer {

    private WindowInsetsSanitizer() {
    }

    private static boolean negative(Insets insets) {
        // True if any side is below zero; a zero side counts as valid.
        return insets.left < 0 || insets.top < 0 || insets.right < 0 || insets.bottom < 0;
    }

    private static Insets clamp(Insets insets) {
        // Each side is clamped on its own: (-5, 10, 0, -24) becomes (0, 10, 0, 0).
        return Insets.of(
            Math.max(0, insets.left),
            Math.max(0, insets.top),
            Math.max(0, insets.right),
            Math.max(0, insets.bottom)
        );
    }

    public static WindowInsetsCompat sanitize(WindowInsetsCompat source) {
        WindowInsetsCompat.Builder builder = null;
        int[] typeMasks = new int[]{
            WindowInsetsCompat.Type.statusBars(),
            WindowInsetsCompat.Type.navigationBars(),
            WindowInsetsCompat.Type.captionBar(),
            WindowInsetsCompat.Type.ime(),
            WindowInsetsCompat.Type.systemGestures(),
            WindowInsetsCompat.Type.mandatorySystemGestures(),
            WindowInsetsCompat.Type.tappableElement(),
            WindowInsetsCompat.Type.displayCutout()
        };

        for (int typeMask : typeMasks) {
            Insets insets = source.getInsets(typeMask);
            if (negative(insets)) {
                if (builder == null) {
                    builder = new WindowInsetsCompat.Builder(source);
                }
                builder.setInsets(typeMask, clamp(insets));
            }

            // getInsetsIgnoringVisibility rejects ime() with IllegalArgumentException, so the
            // keyboard is sanitized only for its visible insets.
            if (typeMask == WindowInsetsCompat.Type.ime()) {
                continue;
            }

            Insets ignoring = source.getInsetsIgnoringVisibility(typeMask);
            if (negative(ignoring)) {
                if (builder == null) {
                    builder = new WindowInsetsCompat.Builder(source);
                }
                builder.setInsetsIgnoringVisibility(typeMask, clamp(ignoring));
            }
        }

        // The older system-window and stable values are read apart from the typed ones and clamped
        // as whole sets, so callers using the legacy getters also see no negatives.
        Insets system = Insets.of(
            source.getSystemWindowInsetLeft(),
            source.getSystemWindowInsetTop(),
            source.getSystemWindowInsetRight(),
            source.getSystemWindowInsetBottom()
        );
        if (negative(system)) {
            if (builder == null) {
                builder = new WindowInsetsCompat.Builder(source);
            }
            builder.setSystemWindowInsets(clamp(system));
        }

        Insets stable = Insets.of(
            source.getStableInsetLeft(),
            source.getStableInsetTop(),
            source.getStableInsetRight(),
            source.getStableInsetBottom()
        );
        if (negative(stable)) {
            if (builder == null) {
                builder = new WindowInsetsCompat.Builder(source);
            }
            builder.setStableInsets(clamp(stable));
        }

        // With no negative value anywhere, builder stays null and no new insets object is built.
        return builder == null ? source : builder.build();
    }
}

/*
 * Delegates view stacking to a host: new views are added behind the existing ones and later
 * brought to the front.
 */
package com.chat.base.player;

final class SurfaceLayerCoordinator<T> {
    interface Host<T> {
        void addAtBack(T view);
        void bringToFront(T view);
    }

    private final Host<T> host;

    SurfaceLayerCoordinator(Host<T> host) {
        this.host = host;
    }

    void addHidden(T view) {
        host.addAtBack(view);
    }

    void promote(T view) {
        host.bringToFront(view);
    }
}

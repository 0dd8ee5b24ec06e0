/*
 * Holds the single current page state of a business page, starting at CONTENT; each transition
 * method overwrites that one field and returns the new value, so a caller can switch and read in
 * one call. The static shouldHandle check uses no instance state and is true only when both flags
 * are set.
 */
package com.chat.base.act;

final class BusinessPageStateMachine {

    private State state = State.CONTENT;

    static boolean shouldHandle(boolean simpleNavigation,
                                boolean shortDramaContainer) {
        return simpleNavigation && shortDramaContainer;
    }

    State getState() {
        return state;
    }

    State loading() {
        state = State.LOADING;
        return state;
    }

    State content() {
        state = State.CONTENT;
        return state;
    }

    State authorization() {
        state = State.AUTHORIZATION;
        return state;
    }

    State authorizationFailed() {
        state = State.CONNECTION_FAILED;
        return state;
    }

    State pageUnavailable() {
        state = State.PAGE_UNAVAILABLE;
        return state;
    }

    State unopened() {
        state = State.UNOPENED;
        return state;
    }

    enum State {
        CONTENT,
        LOADING,
        AUTHORIZATION,
        CONNECTION_FAILED,
        PAGE_UNAVAILABLE,
        UNOPENED
    }
}

/*
 * IOException that carries a message meant for the user; messageFor shows that message only for
 * this type and otherwise returns the caller's fallback.
 */
package de.cydedex.atvlauncher;

import java.io.IOException;

final class ActionError extends IOException {
    ActionError(String message) {
        super(message);
    }

    static String messageFor(Exception error, String fallback) {
        return error instanceof ActionError ? error.getMessage() : fallback;
    }
}

/*
 * Shows one message at a time through a single shared MessagePane, which initialize must install
 * first; until then each show or close call only writes a line to the console. Show calls set the
 * dialog's type, text and button handlers, display it and raise a flag, and any show call made
 * while that flag is up is dropped rather than queued. closeMessage hides and resets the dialog,
 * lowers the flag and interrupts a pending auto-close thread. Auto-close runs AutoCloseRunnable on
 * a new thread, which later posts AutoCloseTask to the JavaFX thread to call closeMessage.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.util.ConsoleLog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Special dialogs such as "message", "confirmation", etc.
 * 
 */
public class AlertDialogs {

    private static final Localizer messages = Localizer.forClass(AlertDialogs.class);
    /**
     * True from a successful show until closeMessage runs; while it is set, every show method
     * returns without touching the dialog.
     */
    private static boolean messageShowing;
    private static MessagePane messageDialog = null;
    /**
     * Close handler built in initialize; showInfo and showInfoWithDelay route the OK action to it,
     * so pressing OK closes the message.
     */
    private static EventHandler defaultHandler;
    /**
     * Only the most recently started auto-close thread is kept, and closeMessage interrupts that
     * one.
     */
    private static Thread autoCloseThread;
    public static int autoCloseDelay = 1700;

    /**
     * Must run before any show method; it also clears the showing flag and points the dialog's
     * buttons at the close handler.
     */
    public static void initialize(MessagePane messageDialog) {
        AlertDialogs.messageDialog = messageDialog;
        messageDialog.setTitle(messages.getMessage("discover.window.title"));
        messageShowing = false;
        defaultHandler = new CloseMessageHandler();
        messageDialog.setButtonHandlers(defaultHandler);
    }

    public static void showInfo(String message) {
        showInfoWithDelay(message, 0);
    }

    public static void showError(String message) {
        setMessageText("Error!");
        showInfoWithDelay(message, 0);
    }

    public static void showInfoWithDelay(String message, int autoCloseDelay) {
        showInfoWithHandlerAndDelay(message, defaultHandler, autoCloseDelay);
    }

    public static void showInfoWithHandler(String message,
            EventHandler<ActionEvent> handler) {
        showInfoWithHandlerAndDelay(message, handler, 0);
    }

    /**
     * A zero delay leaves the message up until it is closed another way; any other value starts an
     * auto-close, e.g. 1700 hides it about 1.7 seconds after it appears.
     */
    public static void showInfoWithHandlerAndDelay(String message,
            EventHandler<ActionEvent> handler, int autoCloseDelay) {
        if (messageDialog == null) {
            ConsoleLog.log("Msg hasn't call init() yet.");
        } else {
            if (messageShowing) {
                // ignore the message for now
            } else {
                messageDialog.setType(MessageType.INFORMING);
                messageDialog.setMessage(message);
                // The OK action is passed on to the given handler; with the default handler that
                // press closes the message.
                messageDialog.setOkHandler(new InfoActionHandler(handler));
                messageDialog.show();
    
                messageShowing = true;
                if (autoCloseDelay != 0) {
                    startAutoClose(autoCloseDelay);
                }
            }
        }
    }

    /**
     * Shows text with the buttons hidden and no auto-close, so the message stays until
     * closeMessage is called from code.
     */
    public static void showInfoReplacing(String message) {
        if (messageDialog == null) {
            ConsoleLog.log("Msg hasn't call init() yet.");
        } else {
            if (messageShowing) {
                // ignore the message for now
            } else {
                messageDialog.hideButtons();
                messageDialog.setType(MessageType.INFORMING);
                messageDialog.setMessage(message);
                messageDialog.show();
                messageShowing = true;
            }
        }
    }

    public static void showConfirmation(String message,
            EventHandler<ActionEvent> handler) {
        showConfirmationWithCancel(message, handler, null);
    }

    public static void showConfirmationWithCancel(String message,
            EventHandler<ActionEvent> handler,
            EventHandler<ActionEvent> cancelHandler) {
        if (messageDialog == null) {
            ConsoleLog.log("Msg hasn't call init() yet.");
        } else {
            if (messageShowing) {
                // ignore the message for now
            } else {
                messageDialog.setType(MessageType.CONFIRMATION);
                messageDialog.setMessage(message);
                // A null handler skips its setter, so that button keeps whichever handler the
                // dialog already had.
                if (null != handler) {
                    messageDialog.setOkHandler(new OkActionHandler(handler));
                }
                if (null != cancelHandler) {
                    messageDialog.setNoHandler(new CancelActionHandler(cancelHandler));
                }
                messageDialog.show();
    
                messageShowing = true;
            }
        }
    }

    /**
     * Each call starts a new thread and overwrites the stored reference.
     */
    public static void startAutoClose(int closeDelay) {
        autoCloseThread = new Thread(new AutoCloseRunnable(closeDelay));
        autoCloseThread.start();
    }

    /**
     * Uses the dialog directly, so initialize must have run first.
     */
    public static void setMessageText(String title) {
        messageDialog.setTitle(title);
    }

    public static void closeMessage() {
        if (messageDialog == null) {
            ConsoleLog.log("Msg hasn't call init() yet.");
        } else {
            messageDialog.hide();
            
            // The title is cleared so a title set by showError does not carry over to the next
            // message.
            messageDialog.setTitle((String)null);
            messageDialog.reset();
            messageShowing = false;
            // Interrupting the thread cancels the close it would schedule.
            if (autoCloseThread != null) {
                if (autoCloseThread.isAlive()) {
                    autoCloseThread.interrupt();
                }
            }

        }
    }

}

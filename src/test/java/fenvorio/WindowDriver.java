/*
 * Drives the updater's Swing window from a test process. It passes every argument but the first to
 * PDUpdater.main, then blocks on standard input until end of stream, which the test uses as a go
 * signal. It then polls every open window for a showing label or button whose text equals the
 * first argument. On a match it prints the window's title and, on the event thread, clicks the
 * button or sends the window a closing event.
 */
package fenvorio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/*
 * Test-side main: starts the program with the arguments after the first, waits until
 * its standard input closes, then clicks the showing button whose text is the first
 * argument, or closes the window of the showing label with that text.
 */
public class WindowDriver {

    public static void main(String[] args) throws Exception {
        PDUpdater.main(Arrays.copyOfRange(args, 1, args.length));
        while (System.in.read() >= 0) {
        }
        while (true) {
            // Retries every 100 ms, so it waits for a window that appears late.
            for (final Window window : Window.getWindows()) {
                final Component found = find(window, args[0]);
                if (found != null && found.isShowing()) {
                    // A window that is not a Frame is cast to Dialog, and the printed title is
                    // what the last test looks for.
                    System.out.println("found in window: " + (window instanceof Frame
                            ? ((Frame) window).getTitle() : ((Dialog) window).getTitle()));
                    // Swing components are touched only on the event dispatch thread, so the click
                    // or close is queued there.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            if (found instanceof AbstractButton) {
                                ((AbstractButton) found).doClick();
                            } else {
                                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                            }
                        }
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Searches depth first in child order and returns the first label or button whose text matches
     * exactly, or null when none does.
     */
    private static Component find(Component component, String text) {
        if (component instanceof JLabel && text.equals(((JLabel) component).getText())
                || component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Plays the user against modal option panes in tests. answer starts a daemon thread that, for each
 * step, waits for an unanswered JOptionPane in a showing JDialog, records its message or the
 * dialog's title, and applies the step on the event thread. answer must be called before the
 * blocking call that opens the dialogs. Steps are built from OK, CANCEL, CHECK_DIRECTORY, select
 * and choose and are chained with andThen.
 */
package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Answers the dialogs the plugin shows, as a user would: each step answers the
 * next option pane that opens.
 */
final class Dialogs {

    static final Consumer<JOptionPane> OK = pane -> pane.setValue(JOptionPane.OK_OPTION);

    static final Consumer<JOptionPane> CANCEL = pane -> pane.setValue(JOptionPane.CANCEL_OPTION);

    /**
     * Ticks the first check box found anywhere in the pane; chained with andThen ahead of select,
     * so the box is set before OK closes the pane.
     */
    static final Consumer<JOptionPane> CHECK_DIRECTORY = pane -> find(pane, JCheckBox.class).get(0).setSelected(true);

    /**
     * Starts answering; returns the message (or, for a prompt, the title) of
     * each dialog answered, in order.
     */
    @SafeVarargs
    static List<String> answer(Consumer<JOptionPane>... steps) {
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        Thread showing = Thread.currentThread();
        Thread answering = new Thread(() -> {
            // Every new pane that a scan finds is recorded and claimed, but the step goes to the
            // last one found; a claimed pane is never answered twice, even while it stays visible.
            Set<JOptionPane> answered = new HashSet<>();
            try {
                for (Consumer<JOptionPane> step : steps) {
                    JOptionPane pane = null;
                    while (pane == null) {
                        Thread.sleep(50);
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing()) {
                                for (JOptionPane candidate : find(window, JOptionPane.class)) {
                                    if (answered.add(candidate)) {
                                        pane = candidate;
                                        Object message = candidate.getMessage();
                                        shown.add(message instanceof String ? (String) message : ((JDialog) window).getTitle());
                                    }
                                }
                            }
                        }
                    }
                    // Answer once the dialog's modal loop has begun: a dialog hidden before it never returns.
                    while (Arrays.stream(showing.getStackTrace()).noneMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport"))) {
                        Thread.sleep(10);
                    }
                    JOptionPane current = pane;
                    // invokeAndWait applies the step on the event thread and waits, so the next
                    // step's scan starts only after this one has taken effect.
                    SwingUtilities.invokeAndWait(() -> step.accept(current));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so a thread still waiting for a pane that never opens does not keep the JVM
        // alive.
        answering.setDaemon(true);
        answering.start();
        return shown;
    }

    /** Selects the named parameters in the prompt, then OK. */
    static Consumer<JOptionPane> select(List<String> names) {
        return pane -> {
            find(pane, ParameterSelectionPanel.class).get(0).setSelectedParameters(names);
            OK.accept(pane);
        };
    }

    /** Types the directory into the Select Directory dialog, then OK. */
    static Consumer<JOptionPane> choose(File directory) {
        return pane -> {
            // Writes into the first text field inside the chooser; JFileChooserMV.getSelection
            // prefers a typed name over the selected file, so no approve click is needed.
            find(find(pane, JFileChooserMV.class).get(0), JTextField.class).get(0).setText(directory.getPath());
            OK.accept(pane);
        };
    }

    /**
     * Depth-first, pre-order search of the whole component tree, nested containers included, so
     * get(0) is the first match that the walk reaches.
     */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }
}

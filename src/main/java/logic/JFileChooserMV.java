/*
 * Directory-only chooser whose own approve and cancel buttons are hidden, so the enclosing
 * dialog's buttons end the choice and getSelection then reads what the user left in it.
 */
package logic;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Directory chooser panel shown inside the Select Directory dialog.
 */
public class JFileChooserMV extends JFileChooser {

    public JFileChooserMV() {
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        setControlButtonsAreShown(false);
    }

    /**
     * The directory named in the folder name field, else the chosen one, else
     * the directory shown.
     *
     * @return
     */
    public File getSelection() {
        String typed = getUI() instanceof BasicFileChooserUI ? ((BasicFileChooserUI) getUI()).getFileName() : null;
        if (typed != null && !typed.trim().isEmpty()) {
            File folder = new File(typed.trim());
            // A relative name resolves against the shown directory: typing out while /data is
            // shown gives /data/out.
            return folder.isAbsolute() ? folder : new File(getCurrentDirectory(), typed.trim());
        }
        return getSelectedFile() != null ? getSelectedFile() : getCurrentDirectory();
    }
}

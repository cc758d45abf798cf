package logic;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Directory chooser panel shown inside the Select Directory dialog.
 */
public class JFileChooserMV extends JFileChooser {

    public JFileChooserMV() {
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        setControlButtonsAreShown(false);
    }

    /**
     * The chosen directory, or the directory shown when none is chosen.
     *
     * @return
     */
    public File getSelection() {
        return getSelectedFile() != null ? getSelectedFile() : getCurrentDirectory();
    }
}

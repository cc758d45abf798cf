/*
 * Two static helpers: a random string of upper-case letters and digits drawn from one shared
 * SecureRandom, and a viewer that reads a comma-separated summary file into a new table window
 * titled with the method; an unreadable file gives a message dialog instead.
 */
package logic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Helpers of the Seurat plugin.
 */
public class utilities {

    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Random string of upper case letters and digits.
     *
     * @param length
     * @return
     */
    public static String getSaltString(int length) {
        StringBuilder salt = new StringBuilder();
        // Each pass appends one of the 36 characters, chosen uniformly; a length of zero or less
        // yields the empty string.
        while (salt.length() < length) {
            salt.append(SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length())));
        }
        return salt.toString();
    }

    /**
     * Show the P value summary csv as a table in a window named with the
     * method.
     *
     * @param summaryFile
     * @param method
     */
    public static void displayPValues(File summaryFile, String method) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(summaryFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Double quotes are dropped from every line, and the -1 limit keeps trailing empty
                // fields, so a line ending in a comma still gives its last empty column.
                rows.add(line.replace("\"", "").split(",", -1));
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Could not read " + summaryFile.getAbsolutePath());
            return;
        }
        JFrame frame = new JFrame(method);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The first line supplies the column headers and the rest the rows, so the file must hold
        // at least that header line.
        frame.add(new JScrollPane(new JTable(rows.subList(1, rows.size()).toArray(new Object[0][]), rows.get(0))));
        frame.setSize(700, 400);
        frame.setVisible(true);
    }
}

/*
 * Runs one R script through R CMD BATCH and blocks until R exits; failures to start or wait are
 * only logged, so callers never see them.
 */
package logic;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs R scripts with R in batch mode.
 */
public class RscriptFlowCalculator {

    /**
     * Run the script with R found on the PATH and wait for it to end; R's
     * console output is kept beside the script in a .Rout file.
     *
     * @param scriptFile
     */
    public void executeRBatch(File scriptFile) {
        // For script.R the output file becomes script.Rout, because "out" is appended to the whole
        // path.
        File consoleFile = new File(scriptFile.getAbsolutePath() + "out");
        ProcessBuilder builder = new ProcessBuilder("R", "CMD", "BATCH", "--no-save", "--no-restore",
                scriptFile.getAbsolutePath(), consoleFile.getAbsolutePath());
        // Relative paths inside the script resolve against the script's own folder.
        builder.directory(scriptFile.getParentFile());
        try {
            int exit = builder.inheritIO().start().waitFor();
            System.out.println("R finished with exit code " + exit + ", console output: " + consoleFile.getAbsolutePath());
        } catch (IOException | InterruptedException e) {
            Logger.getLogger(RscriptFlowCalculator.class.getName()).log(Level.SEVERE, "Could not run R", e);
        }
    }
}

/*
 * End-to-end runs with R on the target and sample fixtures. align does the target stage, restores
 * the moved node and runs the sample stage. It then checks the plots, the aligned CSVs, the
 * summary file and the layout and samples added to the workspace. The tests reuse it for the P
 * value table and for a chosen directory, and they also check failures that stop before R runs.
 */
package logic;

import static logic.Dialogs.CHECK_DIRECTORY;
import static logic.Dialogs.OK;
import static logic.Dialogs.answer;
import static logic.Dialogs.choose;
import static logic.Dialogs.find;
import static logic.Dialogs.select;
import static logic.SeuratAlignmentPromptTest.GENES;
import static logic.SeuratAlignmentPromptTest.SAMPLE;
import static logic.SeuratAlignmentPromptTest.moved;
import static logic.SeuratAlignmentPromptTest.targetRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.core.ExternalAlgorithmResults;
import host.Main;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(300)
@TestMethodOrder(OrderAnnotation.class)
class SeuratAlignmentRunTest {

    @TempDir
    File folder;

    @TempDir
    File chosen;

    /** The target's prompt and run, the node moved, then the second sample's prompt and run. */
    @SafeVarargs
    private Seurat_Alignment align(Consumer<JOptionPane>... targetSteps) throws Exception {
        Seurat_Alignment node = targetRun(folder, targetSteps);
        // The run ID is the name's suffix after Seurat_Alignment_ID_, and it names the plots and
        // aligned files below.
        String runID = node.getName().substring("Seurat_Alignment_ID_".length());
        Seurat_Alignment moved = moved(node.getElement());

        answer(select(GENES));
        ExternalAlgorithmResults result = Main.run(moved, SAMPLE, folder);
        assertEquals("Finished alignment", result.getWorkspaceString());
        // The output folder is taken from the result's image, so these checks also hold when a
        // directory was chosen.
        File output = new File(result.getImageURL().toURI()).getParentFile();
        for (String plot : List.of("qcPlot.png", "preCCA_" + runID + ".png", "preAlign_" + runID + ".png", "aligned_" + runID + ".png")) {
            assertTrue(new File(output, plot).isFile(), plot);
        }
        File targetAligned = new File(output, "Aligned_" + runID + "_target_vs_sample.csv");
        File sampleAligned = new File(output, "Aligned_" + runID + "_sample_vs_target.csv");
        // 41 lines each, the first being a header that names columns such as Plate.
        assertEquals(41, Files.readAllLines(targetAligned.toPath()).size());
        assertEquals(41, Files.readAllLines(sampleAligned.toPath()).size());
        assertTrue(Files.readAllLines(targetAligned.toPath()).get(0).contains("Plate"));

        // The stub's Sample shares one static workspace, so a fresh Sample reaches the layouts and
        // samples that the run added.
        Workspace workspace = new Sample(SAMPLE).getWorkspace();
        Layout layout = workspace.getLayoutEditor().getLayouts().get(workspace.getLayoutEditor().getLayouts().size() - 1);
        assertEquals("Alignment_" + runID, layout.getName());
        assertEquals(3, layout.getImages().size());
        assertTrue(workspace.getSamples().stream().map(Sample::getFile).toList().containsAll(List.of(targetAligned, sampleAligned)));
        assertTrue(new File(output, "negbinom_Summary.csv").isFile());
        return moved;
    }

    @Test
    void alignsTheTwoSamplesAndShowsTheMarkerPValues() throws Exception {
        Seurat_Alignment finished = align(select(GENES), OK);

        // A finished node's prompt returns false and opens a frame titled negbinom holding the P
        // value table, which the test finds and disposes.
        assertFalse(finished.promptForOptions(Main.query(SAMPLE), Main.parameterNames(SAMPLE)));
        Frame table = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && f.getTitle().equals("negbinom")).findFirst().orElseThrow();
        assertTrue(find(table, JTable.class).get(0).getRowCount() > 0);
        table.dispose();
    }

    /** First, so that no earlier run has left its query element behind. */
    @Test
    @Order(1)
    void alignsIntoTheChosenDirectory() throws Exception {
        // The directory box is ticked, chosen is typed into Select Directory, and OK answers the
        // drag hint; the script and plots must land in chosen.
        align(CHECK_DIRECTORY.andThen(select(GENES)), choose(chosen), OK);
        assertTrue(new File(chosen, "SeqGeqPlugin.SeuratAlignment.R").isFile());
        assertTrue(new File(chosen, "qcPlot.png").isFile());
    }

    @Test
    void missingExportedSampleOrFolderRunsNoR() throws Exception {
        Seurat_Alignment moved = moved(targetRun(folder, select(GENES), OK).getElement());
        List<String> shown = answer(select(GENES), OK);
        assertTrue(moved.promptForOptions(Main.query(SAMPLE), Main.parameterNames(SAMPLE)));

        // A missing sample file ends the run with no workspace string, after a warning, and no R
        // script is written anywhere in the folder.
        assertNull(moved.invokeAlgorithm(Main.query(SAMPLE), new File(folder, "missing.csv"), folder).getWorkspaceString());
        // Entry 0 is the sample prompt, so entry 1 is the warning raised during the run.
        assertEquals("Plugin could not write sample file in output folder, opt to change directory checkbox below", shown.get(1));
        assertTrue(Files.walk(folder.toPath()).noneMatch(p -> p.toString().endsWith(".R")));

        // A chosen directory that does not exist passes the prompt, but the run then cannot find
        // its script; entry 2 follows the prompt and Select Directory.
        shown = answer(CHECK_DIRECTORY.andThen(select(GENES)), choose(new File(folder, "missing")), OK);
        assertTrue(moved.promptForOptions(Main.query(SAMPLE), Main.parameterNames(SAMPLE)));
        assertNull(moved.invokeAlgorithm(Main.query(SAMPLE), SAMPLE, folder).getWorkspaceString());
        assertEquals("Could not find script file, run from Terminal.", shown.get(2));
    }
}

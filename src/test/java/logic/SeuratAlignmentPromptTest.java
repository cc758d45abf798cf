/*
 * Checks Seurat_Alignment's prompts and saved state through its two stages without running R. The
 * target's prompt and run leave a node that asks to be dragged to the sample. The host restores a
 * copy of it from its saved element, and the copy prompts for the second sample. Dialogs answers
 * the prompts, host.Main supplies queries and runs on the target.csv and sample.csv fixtures, and
 * each test uses its own temporary folder.
 */
package logic;

import static logic.Dialogs.CANCEL;
import static logic.Dialogs.CHECK_DIRECTORY;
import static logic.Dialogs.OK;
import static logic.Dialogs.answer;
import static logic.Dialogs.find;
import static logic.Dialogs.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.xml.SElement;
import host.Main;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test fails after two minutes, so a prompt that no step answers ends the test instead of
 * hanging it.
 */
@Timeout(120)
class SeuratAlignmentPromptTest {

    static final File TARGET = new File("stubs/data/target.csv");

    static final File SAMPLE = new File("stubs/data/sample.csv");

    static final List<String> GENES = IntStream.rangeClosed(1, 15).mapToObj(i -> "Gene" + i).collect(Collectors.toList());

    @TempDir
    File folder;

    /** The target's prompt, answered with the steps, and its run: the node to be moved. */
    @SafeVarargs
    static Seurat_Alignment targetRun(File folder, Consumer<JOptionPane>... steps) throws Exception {
        Seurat_Alignment node = new Seurat_Alignment();
        node.getName();
        List<String> shown = answer(steps);
        assertEquals("Drag plugin to sample.", Main.run(node, TARGET, folder).getWorkspaceString());
        // The last step given must answer this message pane, so callers pass steps for the prompt
        // and then one OK for this hint.
        assertEquals("Drag plugin node to target sample.", shown.get(shown.size() - 1));
        return node;
    }

    /** A new node restored from what the moved node saved, as the host moves it. */
    static Seurat_Alignment moved(SElement saved) {
        Seurat_Alignment moved = new Seurat_Alignment();
        moved.setElement(saved);
        return moved;
    }

    @Test
    void beforeTheOptionsNothingIsExportedOrRun() {
        Seurat_Alignment node = new Seurat_Alignment();
        assertNull(node.getParameters());
        assertEquals(ExportFileTypes.NONE, node.useExportFileType());
        assertEquals("Double click on plugin node.", node.invokeAlgorithm(Main.query(TARGET), TARGET, folder).getWorkspaceString());
        assertEquals(0, folder.list().length);
    }

    @Test
    void targetPromptKeepsGenesAndUnselectedColumnsOfTheLastPrompt() {
        Seurat_Alignment node = new Seurat_Alignment();
        List<String> names = Main.parameterNames(TARGET);
        names.add("AllSum_Genes");
        // Two prompts on one node: the first picks three genes and the second all fifteen, so only
        // the second selection must show in getParameters.
        answer(select(GENES.subList(0, 3)), select(GENES));
        assertTrue(node.promptForOptions(Main.query(TARGET), names));
        assertTrue(node.promptForOptions(Main.query(TARGET), names));

        // Expected order is the selected genes, then the unselected columns CellId and Plate;
        // AllSum_Genes, though offered, must not be kept.
        List<String> expected = new ArrayList<>(GENES);
        expected.add("CellId");
        expected.add("Plate");
        assertEquals(expected, node.getParameters());
        assertEquals(ExportFileTypes.CSV_SCALE, node.useExportFileType());
        SElement element = node.getElement();
        // Saved keys carry the run ID as a suffix, so the target's file name is read under
        // SG_TARGET_NAME_SG followed by that ID.
        assertEquals("target.csv", element.getString("SG_TARGET_NAME_SG" + element.getString("seuratParam_RunID")));
    }

    @Test
    void targetPromptRejectsTooFewGenesCancelAndNoDirectory() {
        Seurat_Alignment node = new Seurat_Alignment();
        // Three prompts: two genes, then OK on the warning; Cancel; the directory box ticked with
        // all genes, then Cancel on Select Directory and OK on the warning that follows.
        List<String> shown = answer(select(GENES.subList(0, 2)), OK, CANCEL, CHECK_DIRECTORY.andThen(select(GENES)), CANCEL, OK);
        assertFalse(node.promptForOptions(Main.query(TARGET), Main.parameterNames(TARGET)));
        assertFalse(node.promptForOptions(Main.query(TARGET), Main.parameterNames(TARGET)));
        assertFalse(node.promptForOptions(Main.query(TARGET), Main.parameterNames(TARGET)));
        assertEquals(List.of("Seurat Plugin", "Less than 3 genes selected, add more genes to run the heatmap Pipeline",
                "Seurat Plugin", "Seurat Plugin", "Select Directory",
                "Directory was not selected, uncheck select directory for automatic selection by SeqGeq"), shown);
    }

    @Test
    void movedNodeGoesOnAsTheSecondSample() throws Exception {
        // Target run with all genes, then OK on the drag hint; the saved element is all that the
        // host hands to the moved node.
        SElement saved = targetRun(folder, select(GENES), OK).getElement();
        Seurat_Alignment moved = moved(saved);
        String runID = saved.getString("seuratParam_RunID");
        assertEquals(new File(folder, "export_target.csv").getAbsolutePath(), saved.getString("targetFilePath" + runID));
        assertEquals("Seurat_Alignment_ID_" + runID, moved.getName());
        // flatten sorts attributes, so this equality ignores attribute order but keeps child
        // order.
        assertEquals(flatten(saved), flatten(moved.getElement()));

        List<RangedIntegerTextField> fields = new ArrayList<>();
        // The moved node's prompt must hold two ranged integer fields; the step collects them and
        // cancels, so the prompt returns false.
        answer(pane -> {
            fields.addAll(find(pane, RangedIntegerTextField.class));
            CANCEL.accept(pane);
        });
        assertFalse(moved.promptForOptions(Main.query(SAMPLE), Main.parameterNames(SAMPLE)));
        assertEquals(2, fields.size());
    }

    @Test
    void secondPromptSettingsReachTheScriptAndANewPromptReplacesTheKeptColumns() throws Exception {
        Seurat_Alignment moved = moved(targetRun(folder, select(GENES), OK).getElement());
        answer(pane -> {
            List<RangedIntegerTextField> fields = find(pane, RangedIntegerTextField.class);
            // The two fields set the script's unionGenes and the upper end of dims, as the asserts
            // on the script lines below require.
            fields.get(0).setInt(300);
            fields.get(1).setInt(4);
            select(GENES).accept(pane);
        });
        assertTrue(moved.promptForOptions(Main.query(SAMPLE), Main.parameterNames(SAMPLE)));
        // The returned script's first line must equal the first line of the packaged R template.
        File script = moved.driverSeuratScript(SAMPLE, "sample.csv", GENES, folder);
        List<String> lines = Files.readAllLines(script.toPath());
        assertEquals(Files.readAllLines(new File("src/main/resources/logic/Seurat_Alignment.R").toPath()).get(0), lines.get(0));
        assertTrue(lines.contains("unionGenes <- 300"), lines::toString);
        assertTrue(lines.contains("dims <- 1:4"), lines::toString);

        // A new prompt picks three genes and Plate; the node must then keep those first, then the
        // unselected CellId and the other twelve genes, replacing what the earlier prompt kept.
        List<String> expected = new ArrayList<>(GENES.subList(0, 3));
        expected.add("Plate");
        answer(select(expected));
        assertTrue(moved.promptForOptions(Main.query(SAMPLE), Main.parameterNames(SAMPLE)));
        expected.add("CellId");
        expected.addAll(GENES.subList(3, 15));
        assertEquals(expected, moved.getParameters());
    }

    @Test
    void finishedNodeWithoutSummarySaysSo() {
        // A saved element built by hand: run ID TEST, marked finished, with an output folder that
        // holds no summary csv.
        SElement saved = new SElement("Seurat_Alignment_ID_TEST");
        saved.setString("seuratParam_RunID", "TEST");
        saved.setBool("runFinishTEST", true);
        saved.setString("selectedOutputFileTEST", folder.getAbsolutePath());
        Seurat_Alignment node = new Seurat_Alignment();
        node.setElement(saved);
        List<String> shown = answer(OK);
        assertFalse(node.promptForOptions(Main.query(SAMPLE), Main.parameterNames(SAMPLE)));
        assertEquals(List.of("P values csv cannot be found, issue to be resolved in later release."), shown);
    }

    private static String flatten(SElement element) {
        // Name, then attributes sorted by key, then children flattened recursively, so two trees
        // compare as one string.
        return element.getName() + new TreeMap<>(element.getAttributes())
                + element.getChildren().stream().map(SeuratAlignmentPromptTest::flatten).collect(Collectors.toList());
    }
}

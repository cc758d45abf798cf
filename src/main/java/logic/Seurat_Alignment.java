package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSet;
import com.flowjo.lib.parameters.ParameterSetCollection;
import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.engine.EngineManager;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.core.SeqGeqExternalAlgorithmResults;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Seurat_Alignment is a plugin to align the single cell spaces of two samples
 * with the Seurat package.
 *
 * The first run selects the target sample, the second run selects the sample
 * and executes the alignment script.
 *
 * SG_* tokens in the Seurat_Alignment.R template are replaced with the plugin
 * values before the script is run.
 *
 * RunID refers to a specific ID that is applied to the plugin and its saved
 * settings.
 */
public class Seurat_Alignment implements PopulationPluginInterface {

    /**
     * Name of the plugin and changeable.
     */
    private String pluginName = "";

    /**
     * Selected output file path results in a different output output path.
     */
    private String selectedOutputFilePath = null;

    /**
     * Unique Id generated at run to help SeqGeq identify plugin nodes.
     */
    private static String runID = "";

    /**
     * Seurat method used for finding cluster markers.
     */
    private static String deMethod = "negbinom";

    /**
     * The version of the SG plugin.
     */
    private static final String gVersion = "2.0";

    /**
     * The plugin icon.
     */
    private final String seurat_Icon = "Seurat_Signature.jpg";

    /**
     * The R script name using the SG tokens for variable definition.
     */
    private final String Seurat_R_Script_Path = "Seurat_Alignment.R";

    /**
     * Number of gene set levels found.
     */
    private int levelsFound = 0;

    /**
     * Perplexity that assists with local and broad feature combinations in
     * tSNE.
     */
    private int tSNE_Perplexity = 10;

    /**
     * Number of top variable genes used for alignment.
     */
    private int unionGeneInt = 500;

    /**
     * Cell quality control percent, defaults to 10.
     */
    private int cellFilterGenePercent = 10;

    /**
     * Set to true to run Seurat script and qc plot.
     */
    private boolean runAgain = false;

    /**
     * Set to true to enable run QC usage.
     */
    private boolean runQC = false;

    /**
     * Set to true, run cell QC.
     */
    private boolean runCellQC = false;

    /**
     * Set to true, run gene QC.
     */
    private boolean runGeneQC = false;

    /**
     * Set to true, perfrom normalization during QC
     */
    private boolean normalizeData = true;

    /**
     * Set to true when sample parameters outside the alignment are kept
     */
    private boolean keepSampleParams = false;

    /**
     * Keep target paramaeters from removal
     */
    private boolean keepTargetParams = false;

    /**
     * Set to true to return the P values summary results
     */
    private boolean runFinish = false;

    /**
     * Set to true once the plugin name and run ID are generated
     */
    private boolean nameSet = false;

    private static Icon gIcon = null;

    /**
     * Seurat R script file.
     */
    protected File fScriptFile;

    /**
     * Seurat output file.
     */
    protected File fOutFile;

    /**
     * Parameters selected for alignment of the target sample
     */
    private List<String> targetParameterNames = new ArrayList<>();

    /**
     * Parameters selected for alignment of the second sample
     */
    private List<String> sampleParameterNames = new ArrayList<>();

    /**
     * Target parameters kept outside the alignment.
     */
    private List<String> keepTargetParameters = new ArrayList<>();

    /**
     * Sample parameters kept outside the alignment.
     */
    private List<String> keepSampleParameters = new ArrayList<>();

    /**
     * Get target or sample
     */
    private boolean getTarget = true;

    /**
     * Path of the exported target sample file
     */
    private String targetFilePath = "";

    /**
     * The target sample name
     */
    private String SG_TARGET_NAME = "";

    /**
     * The sample name
     */
    private String SG_SAMPLE_NAME = "";

    /**
     * Element that can assist with sample location input.
     */
    private static SElement fcmlQueryElementThis;

    /**
     * Number of dimensions used for aligning subspaces.
     */
    private int SG_DIMENSIONS = 5;

    /**
     * Variance value passed to the R script.
     */
    private double SG_VARIANCE = 0.5;

    public String getName() {
        /**
         * Set the plugin identifyer, a random ID generated once per plugin.
         */
        if (nameSet == false) {
            // runID is static, so this value is shared by every instance of the plugin in the JVM,
            // and generating it here changes the suffix used by all of them in getElement and
            // setElement.
            runID = utilities.getSaltString(4);
            pluginName = "Seurat_Alignment_ID_" + runID;
            nameSet = true;
            System.out.println("Set plugin name SET to: " + pluginName);
            return pluginName;
        } else {
            return pluginName;
        }
    }

    public String getVersion() {
        return gVersion;
    }

    public Icon getIcon() {
        // The icon is cached in a static field once found; when the resource is missing nothing is
        // cached, so every call looks it up again.
        if (gIcon == null) {
            // The resource is resolved relative to Seurat_Workflow's package, not this class.
            URL url = Seurat_Workflow.class.getResource(seurat_Icon);
            if (url == null) {
                System.out.println("Could not find icon in jar");
                return null;
            }
            gIcon = new ImageIcon(url);
        }
        return gIcon;
    }

    /**
     * Get parameters of the saved parameter names from prompt options
     *
     * @return List of Strings containing parameter or XMode names (fluorescent
     * markers)
     */
    public List<String> getParameters() {
        // Before the options are confirmed, null is returned and useExportFileType returns NONE,
        // so no data is exported.
        if (runAgain) {
            List<String> tempList = new ArrayList<>();
            if (getTarget) {

                // Only the list for the current step survives; the other step's selection is
                // dropped before export.
                sampleParameterNames.clear();

                /**
                 * Add both parameters and keep parameters for export file.
                 * Returns.
                 */
                tempList.addAll(targetParameterNames);
                // The export holds the aligned genes followed by the kept columns, so the R script
                // receives both in one CSV.
                tempList.addAll(keepTargetParameters);

                return tempList;
            } else {

                targetParameterNames.clear();

                /**
                 * Add both parameters and keep parameters for export file.
                 * Returns.
                 */
                tempList.addAll(sampleParameterNames);
                tempList.addAll(keepSampleParameters);

                return tempList;

            }

        } else {
            return null;
        }
    }

    /**
     * Export scaled CSV data only when the plugin is set to run.
     *
     */
    public ExportFileTypes useExportFileType() {
        // Scaled CSV is exported only for a confirmed run; this must stay in step with
        // getParameters returning null otherwise.
        if (runAgain) {
            return ExportFileTypes.CSV_SCALE;
        } else {
            return ExportFileTypes.NONE;
        }

    }

    /**
     * Write the SElement as a node to save to the wsp
     *
     * @return SElement saved to wsp file
     */
    public SElement getElement() {

        SElement result = new SElement(getName());

        /**
         * Parameters set
         */
        if (!targetParameterNames.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);

            targetParameterNames.stream().map((pName) -> {
                SElement e = new SElement("P");
                e.setString("name" + runID, pName);
                return e;
            }).forEachOrdered((e) -> {
                elem.addContent(e);
            });
        }

        /**
         * Parameters set
         */
        if (!sampleParameterNames.isEmpty()) {
            SElement elem = new SElement("Parameters1");
            result.addContent(elem);

            sampleParameterNames.stream().map((pName) -> {
                SElement e = new SElement("P1");
                e.setString("name1" + runID, pName);
                return e;
            }).forEachOrdered((e) -> {
                elem.addContent(e);
            });
        }

        /**
         * Parameters to keep
         */
        if (!keepTargetParameters.isEmpty()) {
            SElement elem = new SElement("ParametersTarget");
            result.addContent(elem);

            keepTargetParameters.stream().map((pName) -> {
                SElement e = new SElement("T");
                e.setString("nameTarget" + runID, pName);
                return e;
            }).forEachOrdered((e) -> {
                elem.addContent(e);
            });
        }

        if (!keepSampleParameters.isEmpty()) {
            SElement elem = new SElement("ParametersKeep");
            result.addContent(elem);

            keepSampleParameters.stream().map((pName) -> {
                SElement e = new SElement("K");
                e.setString("nameKeep" + runID, pName);
                return e;
            }).forEachOrdered((e) -> {
                elem.addContent(e);
            });
        }

        /*
        Save the levels of the gene sets found.
         */
        result.setInt("levelsFound" + runID, levelsFound);

        /*
        Perplexity value during tSNE. Lower values favor more close clusters. Higher values favor far apart clusters.
         */
        result.setInt("tSNE_Perplexity" + runID, tSNE_Perplexity);

        /*
        Dimensions used for alignment
         */
        result.setInt("SG_DIMENSIONS" + runID, SG_DIMENSIONS);

        /*
        Save if the Plugin is set to run again.
         */
        result.setBool("runAgain" + runID, runAgain);

        /*
        Save whether the name is set.
         */
        result.setBool("nameSet" + runID, nameSet);

        /*
        Save boolean value for run finish
         */
        result.setBool("runFinish" + runID, runFinish);

        /*
        Save the run QC metric.
         */
        result.setBool("runQC" + runID, runQC);

        /*
        Save the run QC metric.
         */
        result.setBool("runCellQC" + runID, runCellQC);

        /*
        Save the run QC metric.
         */
        result.setBool("runGeneQC" + runID, runGeneQC);

        /*
        Save boolean value for normalization
         */
        result.setBool("normalizeData" + runID, normalizeData);

        /*
        Save the keep sample parameters flag
         */
        result.setBool("saveRdaObject" + runID, keepSampleParams);

        /*
        Save the keep target parameters flag
         */
        result.setBool("librarySizeFilter" + runID, keepTargetParams);

        /*
        Get file path option.
         */
        result.setBool("getTarget" + runID, getTarget);

        /**
         * Save the deMethod
         */
        result.setString("deMethod" + runID, deMethod);

        /**
         * Save the name or ID of the plugin
         */
        result.setString("pluginName" + runID, pluginName);

        /**
         * Save the path of the target plugin
         */
        result.setString("targetFilePath" + runID, targetFilePath);

        /**
         * Save the run ID
         */
        result.setString("seuratParam_RunID", runID);

        /**
         * Save auto-selected sample name
         */
        result.setString("SG_SAMPLE_NAME" + runID, SG_SAMPLE_NAME);

        /**
         * Save the target sample name.
         */
        result.setString("SG_TARGET_NAME_SG" + runID, SG_TARGET_NAME);

        /**
         * Save SG_Variance amount.
         */
        result.setDouble("SG_VARIANCE" + runID, SG_VARIANCE);

        /**
         * Save the output folder path
         */
        if (selectedOutputFilePath != null) {
            result.setString("selectedOutputFile" + runID, selectedOutputFilePath);
        }
        return result;
    }

    public void setElement(SElement element) {

        /**
         * Set the plugin runId to return the SG name
         */
        runID = element.getString("seuratParam_RunID", runID);

        nameSet = element.getBool("nameSet" + runID, nameSet);

        getTarget = element.getBool("getTarget" + runID, getTarget);

        /**
         * Set plugin parameters given by the prompt options, before the
         * algoritm is invoked.
         */
        SElement params = element.getChild("Parameters");
        if (params != null) {
            // Lists are replaced only when their element is present; otherwise the values already
            // in memory are kept.
            targetParameterNames.clear();
            params.getChildren().forEach((elem) -> {
                targetParameterNames.add(elem.getString("name" + runID));
            });
        }

        /**
         * Set plugin parameters given by the prompt options, for the sample
         */
        SElement params1 = element.getChild("Parameters1");
        if (params1 != null) {
            sampleParameterNames.clear();
            params1.getChildren().forEach((elem) -> {
                sampleParameterNames.add(elem.getString("name1" + runID));
            });
        }

        /**
         * Set plugin parameters to keep target
         */
        SElement paramsTarget = element.getChild("ParametersTarget");
        if (paramsTarget != null) {
            keepTargetParameters.clear();
            paramsTarget.getChildren().forEach((elem) -> {
                keepTargetParameters.add(elem.getString("nameTarget" + runID));
            });
        }

        SElement paramsKeep = element.getChild("ParametersKeep");
        if (paramsKeep != null) {
            keepSampleParameters.clear();
            paramsKeep.getChildren().forEach((elem) -> {
                keepSampleParameters.add(elem.getString("nameKeep" + runID));
            });
        }

        /**
         * Set path of target plugin
         */
        targetFilePath = element.getString("targetFilePath" + runID, targetFilePath);

        /**
         * Set sample name
         */
        SG_SAMPLE_NAME = element.getString("SG_SAMPLE_NAME" + runID, SG_SAMPLE_NAME);

        /**
         * Set target sample name.
         */
        SG_TARGET_NAME = element.getString("SG_TARGET_NAME_SG" + runID, SG_TARGET_NAME);

        /*
        Set the selected output folder
         */
        selectedOutputFilePath = element.getString("selectedOutputFile" + runID, selectedOutputFilePath);

        /**
         * Set the deMethod from moving nodes
         */
        deMethod = element.getString("deMethod" + runID, deMethod);

        /**
         * Set plugin Name or ID from moving nodes
         */
        pluginName = element.getString("pluginName" + runID, pluginName);

        /*
        Set the boolean value of running again
         */
        runAgain = element.getBool("runAgain" + runID, runAgain);

        /*
        Set boolean value for run finished.
         */
        runFinish = element.getBool("runFinish" + runID, runFinish);

        /*
        Set the value for run QC.
         */
        runQC = element.getBool("runQC" + runID, runQC);

        /*
        Set the value for run QC.
         */
        runCellQC = element.getBool("runCellQC" + runID, runCellQC);

        /*
        Set the value for run QC.
         */
        runGeneQC = element.getBool("runGeneQC" + runID, runGeneQC);

        /*
        Set boolean value for normalization
         */
        normalizeData = element.getBool("normalizeData" + runID, normalizeData);

        /*
        Set the keep sample parameters flag
         */
        keepSampleParams = element.getBool("saveRdaObject" + runID, keepSampleParams);

        /*
        Set the keep target parameters flag
         */
        keepTargetParams = element.getBool("librarySizeFilter" + runID, keepTargetParams);

        /*
        Set the TSNE perplexity value.
         */
        tSNE_Perplexity = element.getInt("tSNE_Perplexity" + runID, tSNE_Perplexity);

        /*
        Set the value for Levels found
         */
        levelsFound = element.getInt("levelsFound" + runID, levelsFound);

        /*
        Set variance and dimensions
         */
        SG_VARIANCE = element.getDouble("SG_VARIANCE" + runID, SG_VARIANCE);
        SG_DIMENSIONS = element.getInt("SG_DIMENSIONS" + runID, SG_DIMENSIONS);
    }

    /**
     * Show the P value summary after a finished run, otherwise prompt for the
     * alignment options.
     *
     */
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {

        // After a finished run the node shows results instead of options until runAgain is set
        // again.
        if (runFinish && !runAgain) {

            System.out.println("Run again false and run finshed, true, show gene values.");

            /**
             * Display P values csv
             */
            File seuratSummary = new File(selectedOutputFilePath, deMethod + "_Summary.csv");

            if (seuratSummary.exists()) {

                utilities.displayPValues(seuratSummary, deMethod);
            } else {
                JOptionPane.showMessageDialog(null, "P values csv cannot be found, issue to be resolved in later release.");
            }
        } else {

            System.out.println("Entered Prompt options, create dialog.");

            /**
             * Build the ParameterSetMgrInterface and pre-filter "All
             * Summarized" parameters
             */
            for (String name : pNames) {
                if (name.contains("AllSum")) {
                    pNames.remove(name);
                    // Stop after the first removal: continuing a for-each loop over a list that
                    // has just been changed would throw ConcurrentModificationException. Any
                    // remaining "AllSum" names are removed from the selection by removeIf below.
                    break;
                }
            }

            ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlQueryElement);
            if (mgr == null) {
                System.out.println("Parameter manager interface is null");
                return false;
            }

            /**
             * Use guiObjects list to create the JOptionPane
             */
            List<Object> guiObjects = new ArrayList<>();

            /**
             * Explain text for the alignment steps
             */
            FJLabel explainTextFJLabel = new FJLabel();
            String textToDisplay = "<html><body>";
            textToDisplay += "<ul>";
            textToDisplay += "<li>" + "Alignment" + "</li>";
            textToDisplay += "<li>Select genes for alignment using the left pane.</li>";

            if (getTarget) {
                textToDisplay += "<li>Select genes for alignment for first sample.</li>";
            } else {
                textToDisplay += "<li>Select genes for alignment for second sample.</li>";
            }
            textToDisplay += "</ul>";
            textToDisplay += "</body></html>";
            explainTextFJLabel.setText(textToDisplay);
            guiObjects.add(explainTextFJLabel);

            /**
             * Set up ParameterSelectionPanel for Object display that allows for
             * selection of genes to work with
             */
            ParameterSelectionPanel pane = new ParameterSelectionPanel(mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
            Dimension dim = new Dimension(300, 350);
            pane.setMaximumSize(dim);
            pane.setMinimumSize(dim);
            pane.setPreferredSize(dim);
            pane.setSelectedParameters(pNames);
            HBox paneBox = new HBox(new Component[]{
                Box.createHorizontalGlue(),
                pane,
                Box.createHorizontalGlue()
            });
            guiObjects.add(paneBox);

            /**
             * Checkbox that allows the user to change the output folder
             */
            JCheckBox changeOutputFolder = new JCheckBox("Change Seurat working directory");
            changeOutputFolder.setSelected(false);
            changeOutputFolder.setToolTipText("Checking will re-direct output folder, leave as default, unless you have permissions issues.");
            HBox changeOutputFolderBox = new HBox(new Component[]{
                Box.createHorizontalGlue(),
                changeOutputFolder,
                Box.createHorizontalGlue()
            });
            guiObjects.add(changeOutputFolderBox);

            /**
             * Add citation information to prompt.
             */
            FJLabel citationFJLabel = new FJLabel();
            guiObjects.add(citationFJLabel);
            String citationText = "<html><body>";
            citationText += "<b> Citation </b><br>";
            citationText += "<b>Seurat is developed and maintained by the Satija lab</b><br>";
            citationText += "<i>and is released under the GNU Public License (GPL 3.0)</i><br>";
            citationText += "</body></html>";
            citationFJLabel.setText(citationText);

            /**
             * Set number of top variable genes used for alignment.
             */
            FJLabel unionGenesLabel = new FJLabel("Alignment Genes: ");
            String unionGenesTooltip = "Top variable genes used for aligment.";
            unionGenesLabel.setToolTipText(unionGenesTooltip);
            RangedIntegerTextField unionGenesField = new RangedIntegerTextField(0, 100000);
            unionGenesField.setInt(unionGeneInt);
            unionGenesField.setToolTipText(unionGenesTooltip);
            GuiFactory.setSizes(unionGenesField, new Dimension(50, 25));
            HBox unionGenesBox = new HBox(new Component[]{
                Box.createHorizontalGlue(),
                unionGenesLabel,
                unionGenesField,
                Box.createHorizontalGlue()
            });

            /**
             * Set dimensions used for alignment
             */
            FJLabel dimensionsLabel = new FJLabel("Alignment Dimensions: ");
            String dimensionsTooltip = "Dimensions used for aligning subspaces.";
            dimensionsLabel.setToolTipText(dimensionsTooltip);
            RangedIntegerTextField dimensionsField = new RangedIntegerTextField(0, 100000);
            dimensionsField.setInt(SG_DIMENSIONS);
            dimensionsField.setToolTipText(dimensionsTooltip);
            GuiFactory.setSizes(dimensionsField, new Dimension(50, 25));
            HBox dimensionsBox = new HBox(new Component[]{
                Box.createHorizontalGlue(),
                dimensionsLabel,
                dimensionsField,
                Box.createHorizontalGlue()
            });

            // The gene count and dimension fields belong to the second sample's prompt only.
            if (!getTarget) {

                /**
                 * Alignment options are shown for the second sample only
                 */
                guiObjects.add(unionGenesBox);

                guiObjects.add(dimensionsBox);
            }

            /**
             * Create JOptionPane as primary GUI for window Output options.
             */
            int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(), "Seurat Plugin", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);

            if (option == JOptionPane.OK_OPTION) {

                if (getTarget) {

                    /**
                     * Set the other parameter set to new list
                     */
                    targetParameterNames.clear();
                    keepTargetParameters.clear();

                    // Fewer than three selected genes rejects the prompt and leaves targetParameterNames
                    // empty.
                    if (pane.getParameterSelection().size() < 3) {
                        JOptionPane.showMessageDialog(null, "Less than 3 genes selected, add more genes to run the heatmap Pipeline");
                        return false;
                    }

                    targetParameterNames.addAll(pane.getParameterSelection());

                    // This check runs after the keep names were cleared and before new ones are
                    // added, so it finds no overlap.
                    for (String string : targetParameterNames) {
                        if (keepTargetParameters.contains(string)) {
                            JOptionPane.showMessageDialog(null, "Parameters selected for alignment cannot overlap with parameters excluded from alignment.");
                            return false;
                        }
                    }

                    targetParameterNames.removeIf(object -> object.contains("AllSum"));

                    // Every offered column that was not selected, except CellId, is kept outside
                    // the alignment and still exported, and the matching keep flag is raised for
                    // the script.
                    for (String string : pNames) {
                        if (targetParameterNames.contains(string) == false && string.equalsIgnoreCase("CellId") == false) {
                            keepTargetParameters.add(string);

                            keepTargetParams = true;
                        }
                    }

                    // CellId is always exported with the selected genes, whether or not the user
                    // chose it.
                    if (targetParameterNames.contains("CellId") == false) {
                        targetParameterNames.add("CellId");
                    }

                    SG_TARGET_NAME = FJPluginHelper.getSample(fcmlQueryElement).getName();

                } else {

                    /**
                     * Set the other parameter set to new list
                     */
                    sampleParameterNames.clear();
                    keepSampleParameters.clear();

                    if (pane.getParameterSelection().size() < 3) {
                        JOptionPane.showMessageDialog(null, "Less than 3 genes selected, add more genes to run the heatmap Pipeline");
                        return false;
                    }

                    sampleParameterNames.addAll(pane.getParameterSelection());

                    sampleParameterNames.removeIf(object -> object.contains("AllSum"));

                    // Keep names are cleared above and added only for columns that were not
                    // selected, so the overlap check below finds none.
                    for (String string : pNames) {
                        if (sampleParameterNames.contains(string) == false && string.equalsIgnoreCase("CellId") == false) {
                            keepSampleParameters.add(string);

                            keepSampleParams = true;
                        }
                    }

                    for (String string : sampleParameterNames) {
                        if (keepSampleParameters.contains(string)) {
                            JOptionPane.showMessageDialog(null, "Parameters selected for alignment cannot overlap with parameters excluded from alignment.");
                            return false;
                        }
                    }

                    if (sampleParameterNames.contains("CellId") == false) {
                        sampleParameterNames.add("CellId");
                    }

                    SG_SAMPLE_NAME = FJPluginHelper.getSample(fcmlQueryElement).getName();

                }

                // Enables the CSV export and the real work in invokeAlgorithm.
                runAgain = true;

                // In the target run these fields are not shown, so they return the values they
                // were filled with.
                SG_DIMENSIONS = dimensionsField.getInt();
                unionGeneInt = unionGenesField.getInt();
                if (changeOutputFolder.isSelected()) {

                    List<Object> directoryGuiObjects = new ArrayList<>();
                    JFileChooserMV panel = new JFileChooserMV();
                    directoryGuiObjects.add(panel);

                    int directoryOption = JOptionPane.showConfirmDialog(null, directoryGuiObjects.toArray(), "Select Directory", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
                    // Choosing a directory returns at once, and the chosen path overrides folder
                    // generation in invokeAlgorithm.
                    if (directoryOption == JOptionPane.OK_OPTION) {
                        selectedOutputFilePath = panel.getSelection().getAbsolutePath();
                        return true;
                    } else if (directoryOption == JOptionPane.CANCEL_OPTION || directoryOption == JOptionPane.CLOSED_OPTION) {

                        selectedOutputFilePath = null;
                        JOptionPane.showMessageDialog(null, "Directory was not selected, uncheck select directory for automatic selection by SeqGeq");

                        return false;
                    }
                }
                System.out.println("Begin writting out data file....may take a while.");

                return true;

            } else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
                System.out.println("User canceled or closed prompt for options, return false.");
                return false;
            }
        }
        return false;
    }

    private File writeParametersToKeep(File outFile, List<String> parametersToKeep) {

        PrintWriter pw = null;
        try {
            // Any existing file is overwritten; each name is written on its own line with no
            // header.
            pw = new PrintWriter(outFile);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Seurat_Alignment.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for (String string : parametersToKeep) {
            sb.append(string);
            sb.append('\n');
        }

        pw.write(sb.toString());
        pw.close();

        return outFile;
    }

    /**
     * Stores the target sample on the first run and runs the alignment on the
     * second run.
     *
     * @param fcmlQueryElement
     * @param sampleFile
     * @param outputFolder
     * @return
     */
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {

        // Without a confirmed prompt there is no exported sample file, because useExportFileType
        // returned NONE, so only a hint is returned to the workspace.
        if (!runAgain) {

            System.out.println("Blocked run again, can only be invoked by opening plugin node.");
            /**
             * Results should only return to the Image panel for the LXP.
             *
             */
            SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();

            /**
             * Tells the user to double click on the node to open prompt
             * options.
             *
             */
            results.setWorkspaceString("Double click on plugin node.");

            /**
             * Dont return anything to the workspace
             *
             */
            return results;

        } else {

            /**
             * Save the fcml query as global, use outside FJPlugin package.
             */
            fcmlQueryElementThis = fcmlQueryElement;

            /**
             * Means if a custom output file is selected, output file is
             * selected only after the Prompt options is selected. The target
             * run only keeps the target file.
             *
             */
            if (selectedOutputFilePath != null && !getTarget) {

                outputFolder = new File(selectedOutputFilePath);

                System.out.println("Output folder changed: " + selectedOutputFilePath);
            } else if (!getTarget && runAgain) {

                /**
                 * Generate a random folder name from a salt string, the run ID
                 * and the sample name.
                 */
                String ranFolder = utilities.getSaltString(16) + runID + "_" + FJPluginHelper.getSampleName(fcmlQueryElement).replaceAll(".csv", "").replaceAll("\\+", "").replaceAll(" ", "").trim();

                /**
                 * Create new folder if it does not exit from the selelctedFile
                 */
                boolean success = (new File(outputFolder, ranFolder)).mkdirs();
                if (success) {
                    File ranFolderLoc = new File(outputFolder, ranFolder);

                    outputFolder = ranFolderLoc;

                    /**
                     * Set file path of last ran file
                     */
                    selectedOutputFilePath = ranFolderLoc.getAbsolutePath();

                    System.out.println("Random Output folder generated: " + selectedOutputFilePath);
                } else {
                    JOptionPane.showMessageDialog(null, "Could not create folder in " + outputFolder.getAbsolutePath());

                }

            } else if (getTarget && runAgain) {
                JOptionPane.showMessageDialog(null, "Drag plugin node to target sample.");
                targetFilePath = sampleFile.getAbsolutePath();

                SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();
                getTarget = false;
                runAgain = false;
                results.setWorkspaceString("Drag plugin to sample.");
                return results;

            }

            System.out.println("Entered Invoke algorithm method.");

            /**
             * Results should only return to the Image panel for the LXP.
             *
             */
            SeqGeqExternalAlgorithmResults results = new SeqGeqExternalAlgorithmResults();

            /**
             * Stop if the exported sample file does not exist.
             *
             */
            if (sampleFile.exists() == false) {

                JOptionPane.showMessageDialog(null, "Plugin could not write sample file in output folder, opt to change directory checkbox below");
                System.out.println("Sample file did not exits in " + outputFolder);

                /**
                 * Returns nothing beacuase the sample could not be read, this
                 * does not trigger Script file.
                 *
                 */
                return results;

            } else if (sampleFile.exists() == true) {

                /*
                Write out the sample parameters to keep.
                 */
                File keepSampleFile = new File(outputFolder, runID + "_keepSampleParameters.csv");
                writeParametersToKeep(keepSampleFile, keepSampleParameters);
                System.err.println("Keep Sample size: " + keepSampleParameters.size());

                File keepTargetFile = new File(outputFolder, runID + "_keepTargetParameters.csv");
                writeParametersToKeep(keepTargetFile, keepTargetParameters);
                System.err.println("Keep Target size: " + keepTargetParameters.size());

                /**
                 * Sample file can be written to csv file in output folder, so
                 * scriptfile can be written to that location.
                 *
                 */
                File scriptFile = driverSeuratScript(sampleFile, sampleFile.getName().replaceAll(" ", "").trim(), targetParameterNames, outputFolder);
                if (scriptFile == null) {
                    return results;
                }
                System.out.println("Script file: " + scriptFile.getAbsolutePath());

                /**
                 * Run the R script in batch mode.
                 *
                 */
                RscriptFlowCalculator calculator = new RscriptFlowCalculator();
                calculator.executeRBatch(scriptFile);

                /**
                 * After the script runs, add the plots from the output folder
                 * to the results and the layout editor.
                 *
                 */
                if (scriptFile.exists() == true) {

                    try {
                        // toURL does not check that the file exists, so a missing QC plot only
                        // shows up as an empty image.
                        URL QC_Plot = new File(outputFolder, "qcPlot.png").toURI().toURL();
                        results.setImageURL(QC_Plot);

                        List<File> imageList = new ArrayList<>();
                        // These names must match the files the R script writes with the run ID;
                        // addImageToLE skips any file that does not exist.
                        imageList.add(new File(outputFolder, "aligned_" + runID + ".png"));
                        imageList.add(new File(outputFolder, "preAlign_" + runID + ".png"));
                        imageList.add(new File(outputFolder, "preCCA_" + runID + ".png"));

                        addImageToLE(imageList);

                    } catch (MalformedURLException e) {

                        try {
                            openFolder(outputFolder);
                        } catch (IOException ex) {
                            Logger.getLogger(Seurat_Alignment.class
                                    .getName()).log(Level.SEVERE, null, ex);
                        }
                        JOptionPane.showMessageDialog(null, "Alignment plots were not produced, check temp folder or console for errors in R plotting with technical support.");

                    }

                    /**
                     * Load the aligned samples into the SeqGeq workspace.
                     */
                    String cleanTargetName = SG_TARGET_NAME.replace(".csv", "").replace(".txt", "").replace(".tsv", "").replaceAll("\\+", "").trim();
                    String cleanSampleName = SG_SAMPLE_NAME.replace(".csv", "").replace(".txt", "").replace(".tsv", "").replaceAll("\\+", "").trim();
                    String sampleAlignedResultsFile = outputFolder.getAbsolutePath() + File.separator + "Aligned_" + runID + "_" + cleanSampleName + "_vs_" + cleanTargetName + ".csv";
                    String targetAlignedResultsFile = outputFolder.getAbsolutePath() + File.separator + "Aligned_" + runID + "_" + cleanTargetName + "_vs_" + cleanSampleName + ".csv";
                    String[] paths = {sampleAlignedResultsFile, targetAlignedResultsFile};
                    FJPluginHelper.loadSamplesIntoWorkspace(fcmlQueryElement, paths);
                }

                /**
                 * Set booleans
                 */
                runFinish = true;
                runAgain = false;
                results.setWorkspaceString("Finished alignment");
                return results;

            }

            /**
             * Dont return anything to the workspace
             *
             */
            return results;

        }

    }

    /**
     * This method generatees the seurat script and calls the writeSeuratScript
     * method, returns seuratScript file.
     *
     * @param sampleFile
     * @param sampleName
     * @param parameterNames
     * @param outputFolderPath
     * @return
     */
    public File driverSeuratScript(File sampleFile, String sampleName, List<String> parameterNames, File outputFolderPath) {

        // Returns null when the script file could not be opened for writing; otherwise the file is
        // returned whether or not it exists.
        File seuratScript = null;
        try {
            seuratScript = writeSeuratScript(sampleFile, sampleName, parameterNames, outputFolderPath);

        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(null, "Could not find script file, run from Terminal.");
        }

        if (seuratScript == null) {
            System.out.println("Script file could not be created at " + outputFolderPath);
            return null;
        } else {
            return seuratScript;
        }

    }

    /**
     * Write the Seurat scripts after File sample is written to the selected
     * location.
     *
     * @param sampleFile
     * @param sampleName
     * @param parameterNames
     * @param selectedFile
     * @return
     * @throws FileNotFoundException
     */
    protected File writeSeuratScript(File sampleFile, String sampleName, List<String> parameterNames, File selectedFile) throws FileNotFoundException {

        // The script file name is fixed, so each run overwrites the script in the same output
        // folder.
        File outFile = new File(selectedFile, "SeqGeqPlugin.SeuratAlignment.R");

        // The template is looked up relative to the Seurat_Workflow class, so it must be packaged
        // next to that class.
        InputStream scriptStream = Seurat_Workflow.class.getResourceAsStream(Seurat_R_Script_Path);
        StringWriter scriptWriter = new StringWriter();
        BufferedReader rTemplateReader = null;
        try {
            if (scriptStream != null) {
                rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
            }
        } catch (Exception e) {
        }
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile.getAbsolutePath())));

        try (bw; BufferedReader templateReader = rTemplateReader) {
            String scriptLine;
            while ((scriptLine = rTemplateReader.readLine()) != null) {

                /**
                 * Check quality control filters
                 */
                if (cellFilterGenePercent > 0 || unionGeneInt > 0) {

                    runQC = true;

                    if (cellFilterGenePercent > 0) {
                        /**
                         * Enable script method to use filter cells within a
                         * percentage of gene for knn
                         */
                        runCellQC = true;
                    }
                    if (unionGeneInt > 0) {
                        /**
                         * Enable script method to use filter genes within
                         * percentage of cells
                         */
                        runGeneQC = true;

                    }

                }

                do {

                    /**
                     * File path of sample file
                     */
                    String sampleFilePath = sampleFile.getAbsolutePath();
                    String targetDataPath = targetFilePath;

                    /**
                     * For raw sample file, return path to output folder
                     */
                    String outputFolderPath = selectedFile.getCanonicalPath() + File.separator;

                    // R string literals treat backslash as an escape character, so Windows paths
                    // are written with forward slashes.
                    if (EngineManager.isWindows()) {
                        targetDataPath = targetDataPath.replace("\\", "/");
                        sampleFilePath = sampleFilePath.replace("\\", "/");
                        outputFolderPath = outputFolderPath.replace("\\", "/");
                    }

                    // Tokens are replaced with plain String.replace on every line, so a token that
                    // is a prefix of another token must be replaced after the longer one.
                    scriptLine = scriptLine.replace("SG_TARGET_DATA_PATH", targetDataPath);
                    scriptLine = scriptLine.replace("SG_SAMPLE_DATA_PATH", sampleFilePath);
                    scriptLine = scriptLine.replace("SG_OUTPUT_DIRECTORY_PATH", outputFolderPath);
                    scriptLine = scriptLine.replace("SG_SEURAT_RUN_ID", runID);

                    /**
                     * Set to true will enable the script to auto-open a plot of
                     * the QC of alignment QC.
                     */
                    if (EngineManager.isWindows()) {
                        scriptLine = scriptLine.replace("SG_RUN_QC_PLOT", "FALSE");
                    } else if (EngineManager.isMac()) {
                        scriptLine = scriptLine.replace("SG_RUN_QC_PLOT", "TRUE");
                    }

                    /**
                     * Variance value.
                     */
                    scriptLine = scriptLine.replace("SG_VARIANCE", SG_VARIANCE + "");

                    /**
                     * Number of top variable genes used for alignment.
                     */
                    scriptLine = scriptLine.replace("SG_UNION_GENES", unionGeneInt + "");

                    /**
                     * Dimensions used to assist with alignment and PCA.
                     */
                    scriptLine = scriptLine.replace("SG_DIMENSIONS", SG_DIMENSIONS + "");

                    if (runQC) {
                        /**
                         * Set to true will enable cell and gene QC.
                         */
                        scriptLine = scriptLine.replace("SG_RUN_QC_BOOL", "TRUE");
                    }

                    /**
                     *Keep sample parameters.
                     */
                    if (keepSampleParams) {
                        scriptLine = scriptLine.replace("SG_IMPORT_KEEP_TARGET", "TRUE");
                    } else {
                        scriptLine = scriptLine.replace("SG_IMPORT_KEEP_TARGET", "FALSE");
                    }
                    /**
                     *Keep Target paranters
                     */
                    if (keepTargetParams) {
                        scriptLine = scriptLine.replace("SG_IMPORT_KEEP_SAMPLE", "TRUE");
                    } else {
                        scriptLine = scriptLine.replace("SG_IMPORT_KEEP_SAMPLE", "FALSE");

                    }

                    /**
                     * Run object QC
                     */
                    if (runQC) {
                        if (runCellQC == true) {
                            scriptLine = scriptLine.replace("SG_CELL_QC_BOOL", "TRUE");
                            scriptLine = scriptLine.replace("SG_MIN_CELL_BOOL", "TRUE");
                            scriptLine = scriptLine.replace("SG_CELL_QC_PERCENT", Double.toString(cellFilterGenePercent / 100.0));
                        }

                        if (runGeneQC == true) {
                            scriptLine = scriptLine.replace("SG_GENE_QC_BOOL", "TRUE");
                            scriptLine = scriptLine.replace("SG_MIN_GENE_PERCENT", Double.toString(unionGeneInt / 100));
                        }

                    }

                    /**
                     * Log normalization
                     */
                    if (normalizeData) {
                        scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_BOOL", "TRUE");
                        scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_DATA", "logNormalize");
                    } else {
                        scriptLine = scriptLine.replace("SG_LOG_NORMALIZE_BOOL", "FALSE");

                    }

                    /**
                     * Save object flag
                     */
                    if (keepSampleParams) {
                        scriptLine = scriptLine.replace("SG_SAVE_OBJECT_BOOL", "TRUE");
                    } else {
                        scriptLine = scriptLine.replace("SG_SAVE_OBJECT_BOOL", "FALSE");

                    }

                    /**
                     * Set method for Clustering classification
                     */
                    scriptLine = scriptLine.replace("SG_FIND_CLUSTER_METHOD", deMethod);

                    // The same cleaning is repeated in invokeAlgorithm to rebuild the result file
                    // names, so both places must change together.
                    scriptLine = scriptLine.replace("SG_TARGET_NAME", SG_TARGET_NAME.replace(".csv", "").replace(".txt", "").replace(".tsv", "").replaceAll("\\+", "").trim());

                    scriptLine = scriptLine.replace("SG_SAMPLE_NAME", SG_SAMPLE_NAME.replace(".csv", "").replace(".txt", "").replace(".tsv", "").replaceAll("\\+", "").trim());

                    /**
                     * TSNE perplexity values, lowvalues increase tight clusters
                     */
                    scriptLine = scriptLine.replace("SG_CHANGE_PERPLEXITY", "TRUE");
                    scriptLine = scriptLine.replace("SG_TSNE_PERPLEXITY", Integer.toString(tSNE_Perplexity));

                    if (keepTargetParams) {
                        /**
                         * Keep target parameters
                         */
                        scriptLine = scriptLine.replace("SG_FILTER_CELLS_BOOL", "TRUE");
                    } else {
                        /**
                         * Keep target parameters
                         */
                        scriptLine = scriptLine.replace("SG_FILTER_CELLS_BOOL", "FALSE");
                    }

                    scriptWriter.append(scriptLine).append('\n');
                } while ((scriptLine = rTemplateReader.readLine()) != null);

                if (bw == null) {
                    System.out.println("Buffered writer is null");
                }
                bw.write(scriptWriter.toString());
                bw.newLine();

            }

        } catch (IOException e) {
        }

        System.out.println("Wrote Seurat script.");
        System.out.println("Script file location: " + outFile.getAbsolutePath());
        return outFile;
    }

    /**
     * Get workspace
     *
     * @return workspace
     */
    public static Workspace getWorkspace() {
        // Depends on fcmlQueryElementThis, which invokeAlgorithm assigns on each confirmed run.
        return getFJSample().getWorkspace();
    }

    /**
     * Get FJSample
     *
     * @return Core sample
     */
    public static Sample getFJSample() {
        return FJPluginHelper.getSample(fcmlQueryElementThis);
    }

    /**
     * addGeneSetsToResult
     */
    private void addGeneSetsToResult(SElement fcmlQueryElement, SeqGeqExternalAlgorithmResults result, Map<Integer, List<String>> geneSets, String collectionName, String geneSetName) {

        System.out.println("Started adding gene sets to SeqGeq.");

        // An empty map adds no collection to the result.
        if (geneSets.keySet().size() < 1) {
            System.out.println("Gene set size is less than 1, skip adding gene sets.");
            return;
        }

        /**
         * Create Parameter set by incrementing names along with levels analyzed
         * in set.
         */
        ParameterSetCollection psc = new ParameterSetCollection(collectionName);

        geneSets.keySet().forEach((i) -> {

            System.out.println("Gene sets found: " + geneSets.keySet().size() + " Levels: " + levelsFound);
            // Each level becomes one parameter set named with the set name followed by the level
            // number, for example level 2 of "Cluster" becomes "Cluster2".
            ParameterSet pSet = new ParameterSet(geneSetName + i, geneSets.get(i));
            if (pSet != null) {
                psc.addParameterSet(pSet);
            }
            System.out.println("Gene Set: " + i + " : " + pSet.getParameterNames());
        });

        System.out.println("Done writing gene sets to SeqGeq.");
        result.addParameterSetCollection(psc);
    }

    /**
     * *Add plot image to SeqGeq Layout editor
     */
    private void addImageToLE(List<File> imageFiles) throws MalformedURLException {

        // Needs the static query element set by invokeAlgorithm to find the workspace.
        LEditor layoutEditor = getFJSample().getWorkspace().getLayoutEditor();
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName("Alignment_" + runID);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);

        // Images are laid out three per row, 500 wide and 300 high: the first three existing files
        // go to x 0, 500 and 1000 at y 0, and the fourth goes to (0, 300).
        int y = 0, x = 0, yOffset = 0, xOffset = 0;

        for (int i = 0; i < imageFiles.size(); i++) {
            if (imageFiles.get(i).exists()) {

                System.out.println("X: " + x + "y: " + y + " i: " + i);

                // The offsets are taken before x and y advance, so each image uses the cell
                // counted before it.
                xOffset = 500 * x;
                yOffset = 300 * y;

                if (x == 2) {
                    x = 0;
                    y++;
                    System.out.println("x: " + x + " Y: " + y + " i: " + i);
                } else {
                    x++;
                }

                layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFiles.get(i).getAbsoluteFile().toURL());
            }
        }

        layoutEditor.show();

    }

    /**
     * Read gene sets from a csv file, grouped by level.
     */
    private Map<Integer, List<String>> getSeuratGeneSets(String geneSetsFile, SeqGeqExternalAlgorithmResults result) {

        // Rows are expected in ascending level order, with the gene in the first column and the
        // level in the last. For example, the rows (g1,0), (g2,0), (g3,1) give {0:[g1,g2], 1:[g3]}
        // and levelsFound 1.
        Map<Integer, List<String>> geneSets = new HashMap<>();
        ArrayList<String> arr = null;

        int currentLevel = 0;
        int count = 0;
        int lastLevel = 0;
        /**
         * Buffered reader for the gene sets file.
         */
        BufferedReader geneSetsReader = null;
        try {
            geneSetsReader = new BufferedReader(new FileReader(geneSetsFile));

            /**
             * Read Seurat_seurat_Cluster Gene Sets
             */
            while (true) {

                String gene = "";
                // Only the first pass skips a line, which is treated as the header.
                if (count == 0) {
                    /**
                     * Dont read header.
                     */
                    geneSetsReader.readLine();
                }

                String line = geneSetsReader.readLine();
                if (line == null) {
                    break;
                }
                StringTokenizer tokenizer = new StringTokenizer(line, ",");
                if (tokenizer.hasMoreTokens()) {
                    gene = tokenizer.nextToken();
                }

                // Only the last parsable integer on the row is kept; a value that cannot be parsed
                // leaves the previous row's level in place.
                while (tokenizer.hasMoreTokens()) {
                    String valStr = tokenizer.nextToken();
                    try {
                        lastLevel = Integer.parseInt(valStr);
                    } catch (NumberFormatException e) {
                        System.err.println("Number Format Exception during parse of gene sets");
                    }
                }
                if (lastLevel == 0 && currentLevel == 0 && count == 0) {

                    /**
                     * Set currentLevel to 0, create ArrayList with first gene.
                     */
                    arr = new ArrayList<String>();
                    arr.add(gene);
                } else {

                    /**
                     * lastLevel int defines set of genes found, last row is
                     * included.
                     */
                    if (lastLevel > currentLevel) {
                        geneSets.put(currentLevel, arr);
                        currentLevel++;
                        /**
                         * Reset array size.
                         */
                        arr = new ArrayList<String>();
                        arr.add(gene);
                    } else {
                        if (currentLevel == lastLevel) {
                            arr.add(gene);
                        }

                    }

                }

                count++;
            }
        } catch (IOException e) {
        } finally {
            // The last open list is stored here, so the final group is kept whether reading ended
            // normally or through an IOException.
            geneSets.put(lastLevel, arr);
            levelsFound = lastLevel;

            if (geneSetsReader != null) {
                try {
                    geneSetsReader.close();
                } catch (IOException e1) {
                }
            }

        }

        return geneSets;
    }

    /**
     * Open a folder with the desktop file browser.
     *
     * @param openFile
     * @throws IOException
     */
    public static void openFolder(File openFile) throws IOException {

        // Desktop.open throws IllegalArgumentException for a file that does not exist, which is
        // only logged here.
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(openFile);
        } catch (IllegalArgumentException iae) {
            System.out.println("File Not Found");
        }

    }

}

// Stand-in for the host program (see README): plays the host's part for the plug-in, and no more.
package host;

import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import logic.Seurat_Alignment;

/** Usage: host.Main TARGET.csv SAMPLE.csv [FOLDER] */
public class Main {

    public static void main(String[] args) throws IOException {
        File folder = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("seurat").toFile();
        folder.mkdirs();
        System.out.println("Working folder: " + folder.getAbsolutePath());

        Seurat_Alignment node = new Seurat_Alignment();
        System.out.println("Node: " + node.getName());
        print(run(node, new File(args[0]), folder));

        // The node is moved to the second sample: saved, then restored into a new node.
        Seurat_Alignment moved = new Seurat_Alignment();
        moved.setElement(node.getElement());
        ExternalAlgorithmResults result = run(moved, new File(args[1]), folder);
        print(result);
        if (result != null) {
            System.out.println("Image: " + result.getImageURL());
            Sample sample = FJPluginHelper.getSample(query(new File(args[1])));
            for (Layout layout : sample.getWorkspace().getLayoutEditor().getLayouts()) {
                System.out.println("Layout " + layout.getName() + ": " + layout.getImages().keySet());
            }
            sample.getWorkspace().getSamples().forEach(s -> System.out.println("Workspace sample: " + s.getFile()));
        }

        // The finished node opened again.
        moved.promptForOptions(query(new File(args[1])), parameterNames(new File(args[1])));
    }

    /** The query element the host hands to the plug-in for a sample. */
    public static SElement query(File sampleFile) {
        SElement query = new SElement("Query");
        query.setString(FJPluginHelper.SAMPLE_FILE, sampleFile.getAbsolutePath());
        return query;
    }

    public static List<String> parameterNames(File sampleFile) {
        return new ArrayList<>(new Sample(sampleFile).getParameterNames());
    }

    /** Prompts for options and, when confirmed, exports the sample and invokes the algorithm. */
    public static ExternalAlgorithmResults run(PopulationPluginInterface plugin, File sampleFile, File folder) throws IOException {
        SElement query = query(sampleFile);
        if (!plugin.promptForOptions(query, parameterNames(sampleFile))
                || plugin.useExportFileType() != ExportFileTypes.CSV_SCALE) {
            return null;
        }
        return plugin.invokeAlgorithm(query, export(sampleFile, plugin.getParameters(), folder), folder);
    }

    /** Writes the named columns of the sample to a CSV in the folder. */
    public static File export(File sampleFile, List<String> columns, File folder) throws IOException {
        // The sample is read as a CSV whose first line names the columns, and that header line is
        // copied too, whereas the host exports the events of an FCS sample.
        List<String> lines = Files.readAllLines(sampleFile.toPath());
        List<String> header = List.of(lines.get(0).split(","));
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String[] values = line.split(",");
            List<String> row = new ArrayList<>();
            columns.forEach(c -> row.add(values[header.indexOf(c)]));
            out.add(String.join(",", row));
        }
        File exported = new File(folder, "export_" + sampleFile.getName());
        Files.write(exported.toPath(), out);
        return exported;
    }

    private static void print(ExternalAlgorithmResults result) {
        System.out.println("Result: " + (result == null ? "none" : result.getWorkspaceString()));
    }
}

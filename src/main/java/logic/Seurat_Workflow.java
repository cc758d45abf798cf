package logic;

/**
 * The plugin's resources (icon and R script template) are packaged next to
 * this class.
 */
public class Seurat_Workflow {
}

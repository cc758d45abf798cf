# Seurat alignment template: the Seurat_Alignment plugin replaces the SG tokens.
suppressPackageStartupMessages(library(Seurat))

# A token the plugin left in place reads as the default (FALSE for flags).
opt <- function(x, default = FALSE) tryCatch(x, error = function(e) default)

outDir <- "SG_OUTPUT_DIRECTORY_PATH"
runId <- "SG_SEURAT_RUN_ID"
sampleNames <- c("SG_TARGET_NAME", "SG_SAMPLE_NAME")
dataPaths <- c("SG_TARGET_DATA_PATH", "SG_SAMPLE_DATA_PATH")
keepFiles <- paste0(outDir, runId, c("_keepTargetParameters.csv", "_keepSampleParameters.csv"))
unionGenes <- SG_UNION_GENES
dims <- 1:SG_DIMENSIONS
runQC <- isTRUE(opt(SG_RUN_QC_BOOL))

# Read a sample: CellId names the cells, kept columns are carried through, the other columns are genes.
readSample <- function(i) {
    data <- read.csv(dataPaths[i], check.names = FALSE)
    rownames(data) <- paste0(i, "_", data$CellId)
    keep <- intersect(readLines(keepFiles[i]), colnames(data))
    genes <- setdiff(colnames(data), c("CellId", keep))
    counts <- t(as.matrix(data[, genes]))
    minCells <- if (runQC && isTRUE(opt(SG_GENE_QC_BOOL))) ceiling(ncol(counts) * opt(SG_MIN_GENE_PERCENT, 0) / 100) else 0
    minGenes <- if (runQC && isTRUE(opt(SG_CELL_QC_BOOL))) ceiling(nrow(counts) * opt(SG_CELL_QC_PERCENT, 0)) else 0
    object <- CreateSeuratObject(counts, project = sampleNames[i], min.cells = minCells, min.features = minGenes)
    object$sample <- sampleNames[i]
    if (isTRUE(opt(SG_LOG_NORMALIZE_BOOL))) {
        object <- NormalizeData(object, normalization.method = "LogNormalize")
    }
    object <- FindVariableFeatures(object, nfeatures = min(unionGenes, nrow(object)))
    list(object = object, kept = data[colnames(object), c("CellId", keep), drop = FALSE])
}
samples <- lapply(1:2, readSample)
objects <- lapply(samples, `[[`, "object")
smallest <- min(sapply(objects, ncol))

# No neighbourhood is larger than a sample.
perplexity <- if (isTRUE(opt(SG_CHANGE_PERPLEXITY))) SG_TSNE_PERPLEXITY else 30
perplexity <- min(perplexity, floor((2 * smallest - 1) / 3) - 1)

savePlot <- function(plot, name) {
    png(paste0(outDir, name), width = 1000, height = 500)
    print(plot)
    dev.off()
}

# Before alignment: the samples merged as they are.
merged <- merge(objects[[1]], objects[[2]])
savePlot(VlnPlot(merged, c("nFeature_RNA", "nCount_RNA"), group.by = "sample"), "qcPlot.png")
if (isTRUE(opt(SG_RUN_QC_PLOT))) {
    system2("open", paste0(outDir, "qcPlot.png"))
}
merged <- FindVariableFeatures(merged, nfeatures = unionGenes)
merged <- ScaleData(merged)
merged <- RunPCA(merged, npcs = max(dims), verbose = FALSE)
savePlot(DimPlot(merged, reduction = "pca", group.by = "sample"), paste0("preCCA_", runId, ".png"))
merged <- RunTSNE(merged, dims = dims, perplexity = perplexity)
savePlot(DimPlot(merged, reduction = "tsne", group.by = "sample"), paste0("preAlign_", runId, ".png"))

# Alignment: anchors found with CCA over the top variable genes.
features <- SelectIntegrationFeatures(objects, nfeatures = unionGenes)
anchors <- FindIntegrationAnchors(objects, anchor.features = features, reduction = "cca", dims = dims,
    k.anchor = min(5, smallest - 1), k.filter = min(200, smallest), k.score = min(30, smallest - 1))
aligned <- IntegrateData(anchors, dims = dims, k.weight = min(100, smallest - 1))
aligned <- ScaleData(aligned)
aligned <- RunPCA(aligned, npcs = max(dims), verbose = FALSE)
aligned <- RunTSNE(aligned, dims = dims, perplexity = perplexity)
aligned <- FindNeighbors(aligned, dims = dims, k.param = min(20, smallest - 1))
aligned <- FindClusters(aligned)
savePlot(DimPlot(aligned, reduction = "tsne", group.by = c("sample", "seurat_clusters")), paste0("aligned_", runId, ".png"))

# Each sample's cells with the aligned coordinates, the cluster and the kept columns.
tsne <- Embeddings(aligned, "tsne")
for (i in 1:2) {
    cells <- rownames(samples[[i]]$kept)
    result <- data.frame(CellId = samples[[i]]$kept$CellId, tsne[cells, , drop = FALSE],
        Cluster = as.integer(as.character(aligned$seurat_clusters[cells])),
        samples[[i]]$kept[, -1, drop = FALSE], check.names = FALSE)
    write.csv(result, paste0(outDir, "Aligned_", runId, "_", sampleNames[i], "_vs_", sampleNames[3 - i], ".csv"), row.names = FALSE)
}

if (isTRUE(opt(SG_SAVE_OBJECT_BOOL))) {
    saveRDS(aligned, paste0(outDir, "Aligned_", runId, ".rds"))
}

# Marker genes of each cluster and their P values.
DefaultAssay(aligned) <- "RNA"
markers <- FindAllMarkers(aligned, test.use = "SG_FIND_CLUSTER_METHOD")
write.csv(markers, paste0(outDir, "SG_FIND_CLUSTER_METHOD_Summary.csv"), row.names = FALSE)

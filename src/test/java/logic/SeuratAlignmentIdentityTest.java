/*
 * Checks that a new Seurat_Alignment's name ends in a four-character upper-case-or-digit run ID
 * that stays the same across calls, and that its icon loads.
 */
package logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SeuratAlignmentIdentityTest {

    @Test
    void nameCarriesAFixedRunIdAndIconIsPackaged() {
        Seurat_Alignment node = new Seurat_Alignment();
        String name = node.getName();
        assertTrue(name.matches("Seurat_Alignment_ID_[A-Z0-9]{4}"), name);
        assertEquals(name, node.getName());
        assertNotNull(node.getIcon());
    }
}

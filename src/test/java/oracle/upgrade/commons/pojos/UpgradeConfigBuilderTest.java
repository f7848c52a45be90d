/*
 * Exercises UpgradeConfig as built by UpgradeConfigBuilder: the defaults it derives, leaving out
 * the root container, and per-stage PDB names once unplug/plug moves a PDB. Also checks that
 * PdbConversionOption reads file_name_convert as old/new path pairs and yields no records when
 * none or an odd number are given.
 */
package oracle.upgrade.commons.pojos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.tracing.Stage;

class UpgradeConfigBuilderTest {

    /**
     * Makes a Container with the given id and name; every other argument is held fixed, so only
     * these two vary between tests.
     */
    private static Container con(final String id, final String name) {
        return Container.newContainer(id, "1", "N/A", name, false, false, false, "N/A", false, false, "0");
    }

    @Test
    void buildDefaultsAndLeavesRootOutWhenAsked() {
        final Container root = con("1", "CDB$ROOT");
        final Container pdb1 = con("3", "PDB1");
        // includeCDBRoot(false) drops CDB$ROOT from the container list, leaving only PDB1.
        final UpgradeConfig uc = new UpgradeConfigBuilder().sid("cdb1").dbName("CDB1").logDir("/logs").cdb(true)
                .containers(Arrays.asList(root, pdb1)).includeCDBRoot(false).build();
        // Derived defaults: the unique name comes from dbName and the instance name from sid, and
        // the log dir gains the sid, so "/logs" becomes "/logs/cdb1".
        assertEquals("CDB1", uc.getDbUniqueName());
        assertEquals("cdb1", uc.getInstanceName());
        assertEquals("/logs/cdb1", uc.getLogDir());
        assertFalse(uc.isIncludeCDBRoot());
        assertEquals(Collections.singletonList(pdb1), uc.getContainerList());
        // every container gets options that keep its name
        assertEquals("PDB1", uc.getPdbOptions(pdb1).getTargetName());
        // Building without a sid throws NullPointerException.
        assertThrows(NullPointerException.class, () -> new UpgradeConfigBuilder().dbName("X").logDir("/l").build());
    }

    @Test
    void pdbsGoByTheirTargetNameAfterTheyMoved() {
        final Container pdb1 = con("3", "PDB1");
        final Map<Container, PDBOptions> options = new HashMap<>();
        // Options keyed by the container give PDB1 the target name NEWPDB.
        options.put(pdb1, PDBOptionsBuilder.newBuilder().targetName("NEWPDB").build());
        final UpgradeConfig uc = new UpgradeConfigBuilder().sid("cdb1").dbName("CDB1").logDir("/logs").cdb(true)
                .workOption(WorkOption.unplugPlug).containers(Collections.singletonList(pdb1)).pdbOptionMap(options)
                .build();
        // unplug/plug moves the PDB during DRAIN
        assertEquals(Collections.singletonList("PDB1"), uc.getPdbNamesList(Stage.PRECHECKS));
        // Under unplugPlug the same PDB is listed as PDB1 at PRECHECKS and as NEWPDB at DBUPGRADE.
        assertEquals(Collections.singletonList("NEWPDB"), uc.getPdbNamesList(Stage.DBUPGRADE));
        // The lower-case "newpdb" is found after the move but not at PRECHECKS, where the PDB
        // still has its old name.
        assertTrue(uc.getContainer("newpdb", Stage.POSTUPGRADE).isPresent());
        assertFalse(uc.getContainer("newpdb", Stage.PRECHECKS).isPresent());
    }

    @Test
    void fileNameConvertIsReadInPairs() {
        final PdbConversionOption copy = PdbConversionOption.createCopyInstanceForConfigFile(
                "file_name_convert=('/u01/a/', '/u02/a/', '/u01/b/','/u02/b/')");
        // The four quoted paths form two pairs, and spacing after the commas varies;
        // records.get(1) is the second pair, whose new name is "/u02/b/".
        final List<PdbConversionOption.CRecord> records = copy.getCopyRecords().orElseThrow(AssertionError::new);
        assertEquals(2, records.size());
        assertEquals("/u02/b/", records.get(1).getNewName());
        // NONE yields no records, and so does a single unpaired path.
        assertFalse(PdbConversionOption.createCopyInstanceForConfigFile("file_name_convert=NONE")
                .getCopyRecords().isPresent());
        assertFalse(PdbConversionOption.createCopyInstanceForConfigFile("file_name_convert=('/u01/a/')")
                .getCopyRecords().isPresent());
    }
}

/*
 * Holds a path fingerprint for every molecule of the database in memory, keyed by mol_id in mol_id
 * order, and gives query and stored molecules the same aromaticity so that they compare. The
 * constructor reads every SMILES through the data access layer, parses it, perceives aromaticity
 * and fingerprints it; afterwards the map is only read. getMolecule parses a single molecule again
 * from the database on each call instead of keeping parsed molecules, so only the bit sets stay in
 * memory.
 */
package org.bitbucket.taltato.chemdb.searchindex;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * The structure search index: one CDK path fingerprint of the configured size for each molecule
 * of the database, built when the manager is created.
 */
public class StructureSearchIndexManager {

    // Indexed and query molecules get the same aromaticity, so that their fingerprints and bonds
    // compare.
    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private final StructureSearchIndexDataAccessLayer structureDal;
    private final int fingerprintSize;
    /**
     * Filled only by the constructor, in the mol_id order that getStructureKeys returns.
     */
    private final Map<Integer, BitSet> fingerprints = new LinkedHashMap<>();

    public StructureSearchIndexManager(StructureSearchIndexDataAccessLayer structureDal, int fingerprintSize) {
        this.structureDal = structureDal;
        this.fingerprintSize = fingerprintSize;
        try {
            // Reads the whole molecule table in one call, before any search can run.
            for (Map.Entry<Integer, String> entry : structureDal.getStructureKeys().entrySet()) {
                fingerprints.put(entry.getKey(), getFingerprint(parse(entry.getValue())));
            }
        } catch (CDKException e) {
            // One unparsable SMILES in the table makes construction fail with
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the fingerprints by mol_id, in mol_id order.
     */
    public Map<Integer, BitSet> getFingerprints() {
        // The map itself, not a copy, so callers must not change it; searches only iterate it.
        return fingerprints;
    }

    /**
     * Perceives the aromaticity of the molecule and returns its fingerprint.
     */
    public BitSet getFingerprint(IAtomContainer mol) throws CDKException {
        // Changes the molecule passed in by setting its aromatic flags, which SubStructureQuery
        // relies on when it builds its pattern afterwards.
        AROMATICITY.apply(mol);
        // A new fingerprinter for each call, since searches run on several threads at once.
        return new Fingerprinter(fingerprintSize).getBitFingerprint(mol).asBitSet();
    }

    /**
     * Reads the molecule from the database, with its aromaticity perceived as for the index.
     */
    public IAtomContainer getMolecule(Integer molId) throws CDKException {
        // Parsed from the database on each call, since only fingerprints are kept in memory.
        IAtomContainer mol = parse(structureDal.getStructureKey(molId));
        AROMATICITY.apply(mol);
        return mol;
    }

    private IAtomContainer parse(String smiles) throws CDKException {
        // A fresh parser per call, like the fingerprinter, keeps concurrent searches from sharing
        // parser state.
        return new SmilesParser(DefaultChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }
}

/*
 * Turns a mol_id into a drawable CDK molecule: the SMILES is read through the data access layer,
 * parsed, given 2D coordinates and titled with the id. exportSdf repeats that for a list of ids
 * and streams each molecule into an SDF writer in order. The caller keeps ownership of the writer,
 * which is flushed but never closed here.
 */
package org.bitbucket.taltato.chemdb.molecule;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads molecules of the Zinc database by mol_id, to be drawn or written out.
 */
public class MoleculeManager {

    private final StructureSearchIndexDataAccessLayer structureDal;

    public MoleculeManager(StructureSearchIndexDataAccessLayer structureDal) {
        this.structureDal = structureDal;
    }

    /**
     * Returns the molecule with 2D coordinates and its mol_id as its title.
     */
    public IAtomContainer getMolecule(Integer molId) throws CDKException {
        // A fresh parser on each call keeps this method free of shared parser state.
        SmilesParser smilesParser = new SmilesParser(DefaultChemObjectBuilder.getInstance());
        IAtomContainer mol = smilesParser.parseSmiles(structureDal.getStructureKey(molId));
        // Layout gives the atoms 2D coordinates, which both the PNG drawing and the SDF coordinate
        // block need.
        new StructureDiagramGenerator().generateCoordinates(mol);
        // The title is the first line of each SDF record, so an exported record for id 5 starts
        // with "5".
        mol.setTitle(String.valueOf(molId));
        return mol;
    }

    /**
     * Writes one SDF record for each id, in the list's order, and flushes the writer.
     */
    public void exportSdf(List<Integer> molIds, Writer writer) throws IOException {
        // Buffered so the SDF writer's many small writes reach the caller's writer in larger
        // blocks.
        BufferedWriter buffer = new BufferedWriter(writer);
        SDFWriter sdfWriter = new SDFWriter(buffer);
        try {
            for (Integer molId : molIds) {
                sdfWriter.write(getMolecule(molId));
            }
        } catch (CDKException e) {
            // One failing molecule ends the export; records already written may be only partly
            // flushed.
            throw new IOException(e);
        }
        // Flushed instead of closed, so the caller's writer stays open and theirs to close.
        buffer.flush();
    }
}

/*
 * Builds, once for the whole web app, the objects that searches, drawings and SDF export share,
 * all on one data source. It reads the fingerprint size from a properties file, creates one data
 * access layer, and hands that same instance to both managers. Creating the index manager reads
 * and fingerprints every molecule at once, so building the factory costs one full pass over the
 * molecule table.
 */
package org.bitbucket.taltato.chemdb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.sql.DataSource;

import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.bitbucket.taltato.chemdb.molecule.MoleculeManager;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;

/**
 * Creates the chemdb objects that all servlets share, on the Zinc data source, with the settings
 * of the properties file named by the system property ChemDBConfig.
 */
public class ChemDBObjectFactory {

    private final StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer;
    private final StructureSearchIndexManager structureSearchIndexManager;
    private final MoleculeManager moleculeManager;

    public ChemDBObjectFactory(DataSource dataSource) {
        Properties config = new Properties();
        // The file path comes from the ChemDBConfig system property, which must be set first; if
        // it is unset, the path is null and the stream constructor throws NullPointerException.
        try (InputStream in = new FileInputStream(System.getProperty("ChemDBConfig"))) {
            config.load(in);
        } catch (IOException e) {
            // Wrapped so the constructor needs no throws clause; a missing or unreadable file
            // fails construction.
            throw new UncheckedIOException(e);
        }
        // A missing key gives parseInt a null and throws NumberFormatException, so the properties
        // file must hold searchIndex.fingerprintSize.
        int fingerprintSize = Integer.parseInt(config.getProperty("searchIndex.fingerprintSize"));

        // Created first, because both managers below take this same instance.
        searchIndexDataAccessLayer = new StructureSearchIndexDataAccessLayer(dataSource);
        structureSearchIndexManager = new StructureSearchIndexManager(searchIndexDataAccessLayer, fingerprintSize);
        moleculeManager = new MoleculeManager(searchIndexDataAccessLayer);
    }

    public StructureSearchIndexManager getStructureSearchIndexManager() {
        return structureSearchIndexManager;
    }

    public StructureSearchIndexDataAccessLayer getSearchIndexDataAccessLayer() {
        return searchIndexDataAccessLayer;
    }

    public MoleculeManager getMoleculeManager() {
        return moleculeManager;
    }
}

/*
 * Runs searches and the SDF export against an in-memory H2 database filled from zinc.sql, through
 * a factory built once for all tests. The expected id lists are the sample molecules that contain
 * a benzene ring and a C-C-O chain. The tests check hit order, the maxHits cut-off, that the list
 * and queue forms of search agree, and the layout of exported SDF records.
 */
package org.bitbucket.taltato.chemdb.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * The search and the SDF export, on the shipped sample molecules, through the factory that
 * ContextListener creates.
 */
public class SubStructureQueryTest {

    /**
     * The molecules holding a benzene ring, in mol_id order.
     */
    private static final List<Integer> RING_HITS = Arrays.asList(1, 2, 3, 4, 10, 12);
    /**
     * The molecules holding a C-C-O chain of single bonds; only 4 holds both patterns.
     */
    private static final List<Integer> CHAIN_HITS = Arrays.asList(4, 5, 6, 7, 9);

    private static ChemDBObjectFactory factory;

    @BeforeClass
    public static void createFactory() {
        // Must be set before the factory is built, since its constructor reads this path.
        System.setProperty("ChemDBConfig", "src/main/webapp/application.properties");
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, which matters
        // because the data access layer opens and closes a connection on every call.
        dataSource.setURL("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:zinc.sql'");
        // Building the factory fingerprints every sample molecule once, shared by all tests.
        factory = new ChemDBObjectFactory(dataSource);
    }

    private static SubStructureQuery query(String smiles, int maxHits) throws CDKException {
        SmilesParser smilesParser = new SmilesParser(DefaultChemObjectBuilder.getInstance());
        return new SubStructureQuery(smilesParser.parseSmiles(smiles), maxHits, factory.getStructureSearchIndexManager());
    }

    @Test
    public void findsTheMoleculesThatContainTheQuery() throws CDKException {
        // Aromatic SMILES: the hits must match RING_HITS exactly and in mol_id order.
        assertEquals(RING_HITS, query("c1ccccc1", 100).search());
        // A Kekulé ring is aromatic too.
        assertEquals(RING_HITS, query("C1=CC=CC=C1", 100).search());
        // The chain's single bonds match no aromatic bond, so phenol (3) is no hit.
        assertEquals(CHAIN_HITS, query("CCO", 100).search());
    }

    @Test
    public void stopsAtMaxHits() throws CDKException {
        // With a limit of 2, the search stops after ids 1 and 2, the first two ring hits in mol_id
        // order.
        assertEquals(RING_HITS.subList(0, 2), query("c1ccccc1", 2).search());
    }

    @Test
    public void queueGetsTheSameHits() throws CDKException {
        LinkedBlockingQueue<Integer> hits = new LinkedBlockingQueue<>();
        // The queue form, filled in the same order the list form returns.
        query("CCO", 100).search(hits);
        assertEquals(CHAIN_HITS, new ArrayList<>(hits));
    }

    @Test
    public void exportSdfWritesOneRecordPerIdInOrder() throws IOException {
        StringWriter out = new StringWriter();
        factory.getMoleculeManager().exportSdf(Arrays.asList(5, 1), out);
        // Splits on the SDF record terminator and its line break; the final terminator leaves an
        // empty trailing piece, which split drops.
        String[] records = out.toString().split("\\$\\$\\$\\$\\R");
        assertEquals(2, records.length);
        // The title line carries the mol_id, so this shows the export kept the requested order, 5
        // before 1.
        assertTrue(records[0].startsWith("5\n"));
        assertTrue(records[1].startsWith("1\n"));
        // Benzene, six atoms and six bonds, with 2D coordinates.
        assertTrue(records[1].contains("2D\n\n  6  6"));
    }
}

/*
 * Substructure search over the in-memory index: the constructor computes the query's fingerprint
 * and builds a CDK pattern, and search walks the fingerprints in mol_id order. A molecule reaches
 * the costly atom-by-atom match only when every query fingerprint bit is also set in its
 * fingerprint; only then is it read from the database. Each hit goes into a queue as soon as it is
 * found, so a caller can read hits while the search continues on another thread. The loop stops at
 * maxHits, on thread interruption, or at the end of the index.
 */
package org.bitbucket.taltato.chemdb.query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;

/**
 * Finds the molecules of the search index that contain the query as a substructure: a
 * fingerprint screen, then CDK's substructure match on the molecules that pass it. Hits come in
 * mol_id order, at most maxHits of them.
 */
public class SubStructureQuery {

    private final int maxHits;
    private final StructureSearchIndexManager manager;
    private final BitSet queryFingerprint;
    private final Pattern pattern;

    public SubStructureQuery(IAtomContainer query, int maxHits, StructureSearchIndexManager manager)
            throws CDKException {
        this.maxHits = maxHits;
        this.manager = manager;
        // Must come before the pattern is built: getFingerprint perceives aromaticity on the query
        // itself, and the pattern then reads those aromatic flags.
        this.queryFingerprint = manager.getFingerprint(query);
        // Aromatic atoms and bonds match only aromatic ones, and the others by element and bond
        // order, as the path fingerprint tells them apart; so the screen drops no true hit.
        this.pattern = Pattern.findSubstructure(QueryAtomContainer.create(query,
                Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                Expr.Type.IS_AROMATIC, Expr.Type.ALIPHATIC_ORDER));
    }

    /**
     * Returns the ids of the hits.
     */
    public List<Integer> search() {
        // Unbounded, so add never blocks or fails for lack of room.
        BlockingQueue<Integer> hits = new LinkedBlockingQueue<>();
        search(hits);
        // The copy keeps queue order, which is mol_id order.
        return new ArrayList<>(hits);
    }

    /**
     * Puts the ids of the hits into the queue one at a time as they are found, and returns when
     * the search is over or the thread is interrupted.
     */
    public void search(BlockingQueue<Integer> hits) {
        int found = 0;
        for (Map.Entry<Integer, BitSet> entry : manager.getFingerprints().entrySet()) {
            // Checked before each molecule, so maxHits 0 gives no hits, and an interrupted search
            // returns the hits already queued; the interrupt flag is only read, not cleared.
            if (found >= maxHits || Thread.currentThread().isInterrupted()) {
                break;
            }
            // Cloned because andNot changes the set it is called on, and the query fingerprint is
            // reused for every molecule.
            BitSet missing = (BitSet) queryFingerprint.clone();
            // Leaves the query bits the molecule lacks: query bits {1, 5} against molecule bits
            // {1, 3} leave {5}, so that molecule is skipped unmatched.
            missing.andNot(entry.getValue());
            try {
                // && runs the database read and full match only for molecules that pass the
                // screen.
                if (missing.isEmpty() && pattern.matches(manager.getMolecule(entry.getKey()))) {
                    hits.add(entry.getKey());
                    found++;
                }
            } catch (CDKException e) {
                // A CDK failure on one molecule ends the whole search, with earlier hits still in
                // the queue.
                throw new IllegalStateException(e);
            }
        }
    }
}

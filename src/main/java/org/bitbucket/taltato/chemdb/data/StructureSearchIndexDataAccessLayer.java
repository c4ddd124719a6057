/*
 * Reads SMILES strings from the molecule table through JDBC: one molecule by id, or all of them in
 * mol_id order. Each call borrows its own connection from the data source and closes it before
 * returning, so no connection or state is kept between calls and the class holds nothing but the
 * data source.
 */
package org.bitbucket.taltato.chemdb.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Reads the structures of the Zinc database's molecule table. The structure key of a molecule is
 * its SMILES string.
 */
public class StructureSearchIndexDataAccessLayer {

    private final DataSource dataSource;

    public StructureSearchIndexDataAccessLayer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns the SMILES of the molecule, or null when there is no molecule with that id.
     */
    public String getStructureKey(Integer molId) {
        // Connection, statement and result set are all closed by try-with-resources, even when the
        // query fails.
        try (Connection con = dataSource.getConnection();
                PreparedStatement stmt = con.prepareStatement("SELECT smiles FROM molecule WHERE mol_id = ?")) {
            // setInt unboxes molId, so a null id throws NullPointerException before any query
            // runs.
            stmt.setInt(1, molId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is read, so a duplicated mol_id would return just one of its
                // SMILES.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // SQLException is wrapped unchecked, so callers see a database failure as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the SMILES of every molecule by mol_id, in mol_id order.
     */
    public Map<Integer, String> getStructureKeys() {
        // Insertion order keeps the ORDER BY mol_id order, which the search index and hit order
        // depend on.
        Map<Integer, String> keys = new LinkedHashMap<>();
        try (Connection con = dataSource.getConnection();
                PreparedStatement stmt = con.prepareStatement("SELECT mol_id, smiles FROM molecule ORDER BY mol_id");
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // put on a repeated mol_id would replace the earlier SMILES but keep the key's
                // first position.
                keys.put(rs.getInt(1), rs.getString(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }
}

-- Schema and sample molecules of the H2 database that stands in for the Zinc database. H2 runs
-- this script for every new connection, so it only creates what is missing and merges the rows.
CREATE TABLE IF NOT EXISTS molecule (mol_id INT PRIMARY KEY, smiles VARCHAR(4000) NOT NULL);
MERGE INTO molecule (mol_id, smiles) KEY (mol_id) VALUES
    (1, 'c1ccccc1'),
    (2, 'Cc1ccccc1'),
    (3, 'Oc1ccccc1'),
    (4, 'CC(=O)Oc1ccccc1C(=O)O'),
    (5, 'CCO'),
    (6, 'CCCCO'),
    (7, 'CC(C)O'),
    (8, 'C1CCCCC1'),
    (9, 'OC(=O)CCC(=O)O'),
    (10, 'c1ccc2ccccc2c1'),
    (11, 'Cn1cnc2c1c(=O)n(C)c(=O)n2C'),
    (12, 'Nc1ccccc1');

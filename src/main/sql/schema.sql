-- Databases, user and tables that the programs read or write but do not create themselves.
-- Load with bin/setup-db.sh (or: mysql -u root < src/main/sql/schema.sql). Safe to load again.

CREATE DATABASE IF NOT EXISTS search;
CREATE DATABASE IF NOT EXISTS phr;
CREATE DATABASE IF NOT EXISTS review;
CREATE DATABASE IF NOT EXISTS uncjournals;

CREATE USER IF NOT EXISTS 'almetra'@'localhost' IDENTIFIED BY 'almetra';
GRANT ALL ON search.* TO 'almetra'@'localhost';
GRANT ALL ON phr.* TO 'almetra'@'localhost';
GRANT ALL ON review.* TO 'almetra'@'localhost';
GRANT ALL ON uncjournals.* TO 'almetra'@'localhost';

USE search;

-- Built without InnoDB's stopword list, so gene symbols such as WAS are indexed and found.
SET SESSION innodb_ft_enable_stopword = OFF;
CREATE TABLE IF NOT EXISTS metadata (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title TEXT, subject TEXT, creator TEXT, source TEXT, description TEXT, relation TEXT,
  contributor TEXT, format TEXT, identifier TEXT, language TEXT, coverage TEXT, rights TEXT,
  publisher TEXT, date TEXT, type TEXT, fulltxt LONGTEXT, mesh TEXT, pmid VARCHAR(20),
  FULLTEXT (title, description, fulltxt),
  FULLTEXT (fulltxt)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS parsedTable (
  name VARCHAR(50) PRIMARY KEY,
  nextID INT NOT NULL
);
INSERT IGNORE INTO parsedTable (name, nextID) VALUES ('Metadata', 1);

CREATE TABLE IF NOT EXISTS meshtree (
  id INT AUTO_INCREMENT PRIMARY KEY,
  term VARCHAR(255), path VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS kgXref (
  kgID VARCHAR(40), mRNA VARCHAR(40), spID VARCHAR(40), spDisplayID VARCHAR(40),
  geneSymbol VARCHAR(255), refseq VARCHAR(40), protAcc VARCHAR(40), description TEXT
);

CREATE TABLE IF NOT EXISTS gene (
  id INT AUTO_INCREMENT PRIMARY KEY,
  locus VARCHAR(255), name TEXT, symbol VARCHAR(255), type VARCHAR(255), alias TEXT,
  geneid VARCHAR(40)
);

CREATE TABLE IF NOT EXISTS nucleotide (
  id INT AUTO_INCREMENT PRIMARY KEY,
  gene VARCHAR(255), locus VARCHAR(255), synonym TEXT, geneid VARCHAR(40), ref VARCHAR(40),
  gi VARCHAR(40)
);

CREATE TABLE IF NOT EXISTS genedata (
  rfname VARCHAR(255), strand VARCHAR(10), chrom VARCHAR(40), isoform INT, txsmin INT,
  txsmax INT, txslen INT
);

CREATE TABLE IF NOT EXISTS picksnps (
  name VARCHAR(255), snpid VARCHAR(40), chrom VARCHAR(40), position INT, coding VARCHAR(40),
  synon VARCHAR(40), nonsynon VARCHAR(40), splice VARCHAR(40), hapmap VARCHAR(40),
  dbsnps VARCHAR(40), haptag_SNP VARCHAR(40), nonzero VARCHAR(40), coding_SNP VARCHAR(40),
  promot_SNP VARCHAR(40), conser_SNP VARCHAR(40), SNPset1 VARCHAR(40)
);

CREATE TABLE IF NOT EXISTS REFFLAT_ISOFORM (
  cbin INT, rfname VARCHAR(255), chr INT, strand VARCHAR(10), chrom VARCHAR(40), isoforms INT,
  txsmin INT, txsmax INT, txslen INT, maxisolen INT, maxisolen_pctile INT, multimap INT,
  rfproduct TEXT
);

USE phr;

CREATE TABLE IF NOT EXISTS patient (
  patientID INT AUTO_INCREMENT PRIMARY KEY,
  userName VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS medications (
  medicationID INT AUTO_INCREMENT PRIMARY KEY,
  medicationName VARCHAR(255), warnings TEXT, drugFacts TEXT
);

CREATE TABLE IF NOT EXISTS taking (
  takingID INT AUTO_INCREMENT PRIMARY KEY,
  patientID INT, medicationID INT, startDate DATE, endDate DATE,
  physicianFName VARCHAR(255), physicianLName VARCHAR(255), pharmacy VARCHAR(255),
  dosage VARCHAR(255), annotation TEXT
);

CREATE TABLE IF NOT EXISTS equivalents (
  medicationID1 INT, medicationID2 INT
);

CREATE TABLE IF NOT EXISTS diary (
  diaryID INT AUTO_INCREMENT PRIMARY KEY,
  patientID INT, timeStamp DATE, annotation TEXT NOT NULL
);

USE review;

CREATE TABLE IF NOT EXISTS reviews (
  userid VARCHAR(255), docid VARCHAR(255), query INT, rating INT
);

CREATE TABLE IF NOT EXISTS queries (
  qid INT, qsession VARCHAR(255), type VARCHAR(40)
);

USE uncjournals;

CREATE TABLE IF NOT EXISTS unc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  dept VARCHAR(255), area VARCHAR(255), journal VARCHAR(255), ifactor DOUBLE,
  publisher VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS publishers (
  id VARCHAR(40), name VARCHAR(255), alias VARCHAR(255), homeurl VARCHAR(255),
  prearchive VARCHAR(40), prerestrictions TEXT, postarchive VARCHAR(40), postrestrictions TEXT,
  conditions TEXT, copyright TEXT, romeocolour VARCHAR(40)
);

-- The tables of a volume file <id>.jet. The build (pom.xml) runs this through sqlite3 ahead of
-- each volume's own SQL (src/main/volumes/<id>.sql and the content server's volumes).
CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE books (book INTEGER PRIMARY KEY, name TEXT, abbreviation TEXT, chapters INTEGER);
CREATE TABLE verses (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT, PRIMARY KEY (book, chapter, verse));
CREATE TABLE footnotes (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT);
CREATE TABLE xrefs (book INTEGER, chapter INTEGER, verse INTEGER, tobook INTEGER, tochapter INTEGER, toverse INTEGER);
CREATE TABLE lexicon (number TEXT PRIMARY KEY, lemma TEXT, transliteration TEXT, definition TEXT);

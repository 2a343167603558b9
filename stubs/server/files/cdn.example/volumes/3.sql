-- Volume 3, Gospel of John (KJV): John 1:1-5 (public-domain KJV text), served for download by
-- the content server stand-in. The build runs this through sqlite3 to make
-- target/server/cdn.example/volumes/3.jet; the tables are those of src/main/volume-schema.sql.

BEGIN;
INSERT INTO properties VALUES ('id', '3');
INSERT INTO properties VALUES ('name', 'Gospel of John (KJV)');
INSERT INTO properties VALUES ('abbreviation', 'JHN');
INSERT INTO properties VALUES ('language', 'en');
INSERT INTO properties VALUES ('type', '1');
INSERT INTO properties VALUES ('version', '1');
INSERT INTO properties VALUES ('folder', 'jhn');
INSERT INTO properties VALUES ('title', 'Gospel of John (KJV)');

INSERT INTO books VALUES (43, 'John', 'John', 1);

INSERT INTO verses VALUES (43, 1, 1, 'In the beginning was the Word, and the Word was with God, and the Word was God.');
INSERT INTO verses VALUES (43, 1, 2, 'The same was in the beginning with God.');
INSERT INTO verses VALUES (43, 1, 3, 'All things were made by him; and without him was not any thing made that was made.');
INSERT INTO verses VALUES (43, 1, 4, 'In him was life; and the life was the light of men.');
INSERT INTO verses VALUES (43, 1, 5, 'And the light shineth in darkness; and the darkness comprehended it not.');
COMMIT;

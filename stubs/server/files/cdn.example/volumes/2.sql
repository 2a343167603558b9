-- Volume 2, Genesis (KJV): Genesis 1:1-5 (public-domain KJV text), served for download by
-- the content server stand-in. The build runs this through sqlite3 to make
-- target/server/cdn.example/volumes/2.jet; the tables are those of src/main/volume-schema.sql.

BEGIN;
INSERT INTO properties VALUES ('id', '2');
INSERT INTO properties VALUES ('name', 'Genesis (KJV)');
INSERT INTO properties VALUES ('abbreviation', 'GEN');
INSERT INTO properties VALUES ('language', 'en');
INSERT INTO properties VALUES ('type', '1');
INSERT INTO properties VALUES ('version', '1');
INSERT INTO properties VALUES ('folder', 'gen');
INSERT INTO properties VALUES ('title', 'Genesis (KJV)');

INSERT INTO books VALUES (1, 'Genesis', 'Gen', 1);

INSERT INTO verses VALUES (1, 1, 1, 'In the beginning God created the heaven and the earth.');
INSERT INTO verses VALUES (1, 1, 2, 'And the earth was without form, and void; and darkness was upon the face of the deep. And the Spirit of God moved upon the face of the waters.');
INSERT INTO verses VALUES (1, 1, 3, 'And God said, Let there be light: and there was light.');
INSERT INTO verses VALUES (1, 1, 4, 'And God saw the light, that it was good: and God divided the light from the darkness.');
INSERT INTO verses VALUES (1, 1, 5, 'And God called the light Day, and the darkness he called Night. And the evening and the morning were the first day.');
COMMIT;

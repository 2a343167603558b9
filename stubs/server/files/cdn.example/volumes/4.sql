-- Volume 4, KJV Study Notes: a study volume for the King James Version (volume 1, its Bible),
-- served for download by the content server stand-in. It brings study notes keyed to Genesis 1,
-- resources linked from its verses (an article that is a reading-plan day, a picture and an HTML
-- page), side-drawer branding, and, being a devotional, a morning reading (public-domain KJV
-- text) that opens under a header picture. The build runs this through sqlite3 from the project
-- folder to make target/server/cdn.example/volumes/4.jet.
--
-- The tables of src/main/volume-schema.sql, and:
--   resources  what the volume links from a Bible verse. type: 0 article (shown in the side
--              drawer), 1 picture, 2 HTML page, 3 PDF (the file "<id>.png", "<id>.html" or
--              "<id>.pdf"), 4 study note. thumbnail names the picture shown beside the verse;
--              text is the HTML of an article or a note.
--   files      the volume's pictures and pages by name. The reader writes a file into the
--              storage folder as "<folder>-<name>" when it first needs it. They are read from
--              the volume's files on the content server (cdn.example/7/study/urlbase).
-- The properties studySideDrawers (the branding tab: colour and button pictures) and
-- titleBackgroundImage, titleImage (the devotional header) name pictures in files.

CREATE TABLE resources (id INTEGER PRIMARY KEY, book INTEGER, chapter INTEGER, verse INTEGER, type INTEGER, thumbnail TEXT, text TEXT);
CREATE TABLE files (name TEXT PRIMARY KEY, data BLOB);

BEGIN;
INSERT INTO properties VALUES ('id', '4');
INSERT INTO properties VALUES ('name', 'KJV Study Notes');
INSERT INTO properties VALUES ('abbreviation', 'STUDY');
INSERT INTO properties VALUES ('language', 'en');
INSERT INTO properties VALUES ('type', '3');
INSERT INTO properties VALUES ('version', '1');
INSERT INTO properties VALUES ('folder', 'study');
INSERT INTO properties VALUES ('title', 'KJV Study Notes');
INSERT INTO properties VALUES ('bibleId', '1');
INSERT INTO properties VALUES ('studySideDrawers', '[{"tabColor": "#1F4E79", "buttonImage": "tab.png", "buttonImageHighlighted": "tab-on.png"}]');
INSERT INTO properties VALUES ('titleBackgroundImage', 'devo-bg.png');
INSERT INTO properties VALUES ('titleImage', 'devo-title.png');

INSERT INTO books VALUES (1, 'Morning Readings', 'Morning', 1);

INSERT INTO verses VALUES (1, 1, 1, 'The heavens declare the glory of God; and the firmament sheweth his handywork.');
INSERT INTO verses VALUES (1, 1, 2, 'By the word of the LORD were the heavens made; and all the host of them by the breath of his mouth.');
INSERT INTO verses VALUES (1, 1, 3, 'O LORD, how manifold are thy works! in wisdom hast thou made them all: the earth is full of thy riches.');

INSERT INTO resources VALUES (1, 1, 1, 1, 4, 'note.png', '<p><b>1:1</b> In the beginning God. The Bible opens with God at work before anything else was; John begins his Gospel the same way (<span class="http" href="43/1/1">John 1:1</span>).</p>');
INSERT INTO resources VALUES (2, 1, 1, 26, 4, 'note.png', '<p><b>1:26</b> Let us make man in our image. Man is made to bear the image of God, and the garden he is put in is shown on the <span class="http" href="eden.png">map of Eden</span>.</p>');
INSERT INTO resources VALUES (3, 1, 1, 5, 0, 'article.png', '<h3>Reading plan, day 1</h3><p>Read <span class="http" href="1/1/1">Genesis 1</span> and <span class="http" href="43/1/1">John 1</span>.</p><p><span class="http" href="complete">Mark this day complete</span></p>');
INSERT INTO resources VALUES (4, 1, 1, 10, 1, '4.png', NULL);
INSERT INTO resources VALUES (5, 1, 1, 20, 2, 'page.png', NULL);

INSERT INTO files VALUES ('tab.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/tab.png'));
INSERT INTO files VALUES ('tab-on.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/tab-on.png'));
INSERT INTO files VALUES ('devo-bg.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/devo-bg.png'));
INSERT INTO files VALUES ('devo-title.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/devo-title.png'));
INSERT INTO files VALUES ('note.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/note.png'));
INSERT INTO files VALUES ('article.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/article.png'));
INSERT INTO files VALUES ('page.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/page.png'));
INSERT INTO files VALUES ('4.png', readfile('stubs/server/files/cdn.example/7/study/urlbase/4.png'));
INSERT INTO files VALUES ('5.html', readfile('stubs/server/files/cdn.example/7/study/urlbase/5.html'));
COMMIT;

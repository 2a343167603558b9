CREATE TABLE IF NOT EXISTS highlights (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	volume INTEGER,
	book INTEGER,
	chapter INTEGER,
	verse INTEGER,
	startWord INTEGER,
	endWord INTEGER,
	type INTEGER,
	modified INTEGER,
	synced INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS notes (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	volume INTEGER,
	book INTEGER,
	chapter INTEGER,
	verse INTEGER,
	text TEXT,
	created INTEGER,
	modified INTEGER,
	synced INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS folders (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	parent INTEGER,
	name TEXT,
	ordering INTEGER
);

INSERT OR IGNORE INTO folders (id, parent, name, ordering) VALUES (1, 0, 'Bookmarks', 0);

CREATE TABLE IF NOT EXISTS bookmarks (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	folder INTEGER,
	volume INTEGER,
	book INTEGER,
	chapter INTEGER,
	verse INTEGER,
	endVerse INTEGER,
	title TEXT,
	ordering INTEGER,
	modified INTEGER,
	synced INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS history (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	volume INTEGER,
	book INTEGER,
	chapter INTEGER,
	verse INTEGER,
	scroll INTEGER,
	time INTEGER
);

CREATE TABLE IF NOT EXISTS completion (
	volume INTEGER,
	verse INTEGER,
	PRIMARY KEY (volume, verse)
);

CREATE TABLE IF NOT EXISTS owned (
	volume INTEGER PRIMARY KEY,
	updated INTEGER
);

CREATE TABLE IF NOT EXISTS downloads (
	id INTEGER,
	title TEXT,
	starttime INTEGER,
	dest TEXT
);

-- The database as DatabaseHelper.onCreate makes it: one statement per ';' at a line end.
-- Dates are text "YYYY-MM-DD HH:MM:SS" (UTC). Revision-tracked tables carry revision_code.

CREATE TABLE dual (dummy INTEGER);
INSERT INTO dual (dummy) VALUES (1);

-- Lists: 1 any list (its items are the old "my picks"), 2 default favorites, 3 history.
CREATE TABLE lists (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT,
	listtype TEXT NOT NULL DEFAULT 'shopping',
	is_system INTEGER NOT NULL DEFAULT 0,
	parent_id INTEGER,
	aislesconfig_id INTEGER NOT NULL DEFAULT 1,
	account_uid TEXT,
	uid TEXT,
	revision_code INTEGER NOT NULL DEFAULT 0,
	total_items INTEGER NOT NULL DEFAULT 0,
	total_draft INTEGER NOT NULL DEFAULT 0,
	total_checked INTEGER NOT NULL DEFAULT 0,
	total_price REAL NOT NULL DEFAULT 0,
	total_price_checked REAL NOT NULL DEFAULT 0,
	total_tax REAL NOT NULL DEFAULT 0,
	total_tax_checked REAL NOT NULL DEFAULT 0,
	created TEXT DEFAULT CURRENT_TIMESTAMP,
	updated TEXT DEFAULT CURRENT_TIMESTAMP
);
INSERT INTO lists (_id, name, listtype, is_system) VALUES (1, 'Any list', 'anylist', 1);
INSERT INTO lists (_id, name, listtype, is_system) VALUES (2, 'Favorites', 'favorites', 1);
INSERT INTO lists (_id, name, listtype, is_system) VALUES (3, 'History', 'history', 1);

CREATE TABLE list_links (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	parent_id INTEGER NOT NULL,
	child_id INTEGER NOT NULL
);

CREATE TABLE items (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	list_id INTEGER,
	aisle_id INTEGER NOT NULL DEFAULT 1,
	name TEXT,
	details TEXT,
	fullname TEXT,
	comments TEXT,
	is_checked INTEGER NOT NULL DEFAULT 0,
	is_draft INTEGER NOT NULL DEFAULT 0,
	is_searchable INTEGER NOT NULL DEFAULT 1,
	is_linked INTEGER NOT NULL DEFAULT 1,
	quantity REAL,
	units TEXT,
	unit_price REAL,
	price REAL,
	tax_amount REAL DEFAULT 0,
	tax_percent REAL,
	increment REAL,
	barcode TEXT,
	coupon_type INTEGER NOT NULL DEFAULT 0,
	coupon_comment TEXT,
	coupon_value REAL,
	coupon_expire TEXT,
	discount_amount REAL DEFAULT 0,
	uid TEXT,
	revision_code INTEGER NOT NULL DEFAULT 0,
	created TEXT DEFAULT CURRENT_TIMESTAMP,
	updated TEXT DEFAULT CURRENT_TIMESTAMP
);

-- The pick list (catalog); source_id is one of pick_sources.
CREATE TABLE products (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	list_id INTEGER NOT NULL DEFAULT 1,
	source_id INTEGER NOT NULL DEFAULT 4,
	aisle_id INTEGER NOT NULL DEFAULT 1,
	name TEXT,
	details TEXT,
	fullname TEXT,
	default_name TEXT,
	comments TEXT,
	is_checked INTEGER NOT NULL DEFAULT 0,
	is_draft INTEGER NOT NULL DEFAULT 0,
	is_searchable INTEGER NOT NULL DEFAULT 1,
	is_linked INTEGER NOT NULL DEFAULT 1,
	quantity REAL,
	units TEXT,
	unit_price REAL,
	price REAL,
	tax_amount REAL DEFAULT 0,
	tax_percent REAL,
	increment REAL,
	barcode TEXT,
	coupon_type INTEGER NOT NULL DEFAULT 0,
	coupon_comment TEXT,
	coupon_value REAL,
	coupon_expire TEXT,
	discount_amount REAL DEFAULT 0,
	revision_code INTEGER NOT NULL DEFAULT 0,
	created TEXT DEFAULT CURRENT_TIMESTAMP,
	updated TEXT DEFAULT CURRENT_TIMESTAMP
);

-- Full-text index of products: docid = products._id.
CREATE VIRTUAL TABLE products_ft USING fts3 (product_name, name, details);

CREATE TABLE pick_sources (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT
);
INSERT INTO pick_sources (_id, name) VALUES (1, 'Preset picks');
INSERT INTO pick_sources (_id, name) VALUES (2, 'Imported picks');
INSERT INTO pick_sources (_id, name) VALUES (3, 'History');
INSERT INTO pick_sources (_id, name) VALUES (4, 'Automatic picks');
INSERT INTO pick_sources (_id, name) VALUES (5, 'My picks');

-- Checkouts; 1 to 3 are the system receipts "all", "recent" and "top" named in options.
CREATE TABLE receipts (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT,
	list_id INTEGER,
	store_id INTEGER,
	total_items INTEGER NOT NULL DEFAULT 0,
	total_price REAL NOT NULL DEFAULT 0,
	total_tax REAL NOT NULL DEFAULT 0,
	is_system INTEGER NOT NULL DEFAULT 0,
	created TEXT DEFAULT CURRENT_TIMESTAMP,
	updated TEXT DEFAULT CURRENT_TIMESTAMP
);
INSERT INTO receipts (_id, name, is_system) VALUES (1, 'All history', 1);
INSERT INTO receipts (_id, name, is_system) VALUES (2, 'Recent items', 1);
INSERT INTO receipts (_id, name, is_system) VALUES (3, 'Top items', 1);

CREATE TABLE history_items (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	receipt_id INTEGER,
	list_id INTEGER,
	aisle_id INTEGER NOT NULL DEFAULT 1,
	name TEXT,
	details TEXT,
	fullname TEXT,
	comments TEXT,
	is_checked INTEGER NOT NULL DEFAULT 0,
	is_draft INTEGER NOT NULL DEFAULT 0,
	is_searchable INTEGER NOT NULL DEFAULT 0,
	is_linked INTEGER NOT NULL DEFAULT 1,
	quantity REAL,
	units TEXT,
	unit_price REAL,
	price REAL,
	tax_amount REAL DEFAULT 0,
	tax_percent REAL,
	increment REAL,
	barcode TEXT,
	coupon_type INTEGER NOT NULL DEFAULT 0,
	coupon_comment TEXT,
	coupon_value REAL,
	coupon_expire TEXT,
	discount_amount REAL DEFAULT 0,
	revision_code INTEGER NOT NULL DEFAULT 0,
	created TEXT DEFAULT CURRENT_TIMESTAMP,
	updated TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE recipes (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT,
	details TEXT,
	fullname TEXT,
	comments TEXT,
	listtype TEXT NOT NULL DEFAULT 'recipe',
	created TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE recipe_items (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	recipe_id INTEGER,
	aisle_id INTEGER NOT NULL DEFAULT 1,
	name TEXT,
	details TEXT,
	fullname TEXT,
	comments TEXT,
	is_checked INTEGER NOT NULL DEFAULT 0,
	is_draft INTEGER NOT NULL DEFAULT 0,
	is_searchable INTEGER NOT NULL DEFAULT 0,
	is_linked INTEGER NOT NULL DEFAULT 0,
	quantity REAL,
	units TEXT,
	unit_price REAL,
	price REAL,
	tax_amount REAL DEFAULT 0,
	tax_percent REAL,
	increment REAL,
	barcode TEXT,
	coupon_type INTEGER NOT NULL DEFAULT 0,
	coupon_comment TEXT,
	coupon_value REAL,
	coupon_expire TEXT,
	discount_amount REAL DEFAULT 0,
	revision_code INTEGER NOT NULL DEFAULT 0,
	created TEXT DEFAULT CURRENT_TIMESTAMP,
	updated TEXT DEFAULT CURRENT_TIMESTAMP
);

-- Aisles of list 1 are the shared configuration; a list with its own aisles has
-- lists.aislesconfig_id = its _id and aisles with that list_id (parent_id: the shared aisle).
-- Aisle 1 "Other" is made by MightyDB.sanityChecks.
CREATE TABLE aisles (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT,
	default_name TEXT,
	list_id INTEGER NOT NULL DEFAULT 1,
	parent_id INTEGER,
	is_system INTEGER NOT NULL DEFAULT 0,
	is_visible INTEGER NOT NULL DEFAULT 1,
	order_idx INTEGER,
	uid TEXT,
	revision_code INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE units (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT,
	fullname TEXT,
	synonyms TEXT,
	base_units TEXT,
	base_ratio REAL,
	increment REAL,
	is_system INTEGER NOT NULL DEFAULT 0,
	is_visible INTEGER NOT NULL DEFAULT 1,
	order_idx INTEGER
);

CREATE TABLE barcodes (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	barcode TEXT,
	name TEXT,
	details TEXT,
	fullname TEXT,
	comments TEXT,
	product_name TEXT,
	product_size TEXT,
	is_modified INTEGER NOT NULL DEFAULT 0,
	created TEXT DEFAULT CURRENT_TIMESTAMP,
	updated TEXT DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE accounts (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	uid TEXT,
	name TEXT,
	login TEXT,
	email TEXT,
	password TEXT,
	guest_password TEXT,
	is_owner INTEGER NOT NULL DEFAULT 0,
	is_active INTEGER NOT NULL DEFAULT 1,
	local_revision_code INTEGER NOT NULL DEFAULT 0,
	cloud_revision_code INTEGER NOT NULL DEFAULT 0
);

-- Uids of deleted synced rows, sent to the account's other devices by instant sync.
CREATE TABLE record_cemetery (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	table_name TEXT,
	uid TEXT,
	account_uid TEXT,
	revision_code INTEGER NOT NULL DEFAULT 0
);

-- Records staged field by field for backups and sync (BackupManager).
CREATE TABLE backup_records (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	backup_id INTEGER,
	table_name TEXT,
	record_id TEXT,
	field_name TEXT,
	field_value TEXT
);

CREATE TABLE options (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	currentlist_id INTEGER,
	favorites_id INTEGER,
	history_id INTEGER,
	history_all_id INTEGER,
	history_recent_id INTEGER,
	history_top_id INTEGER,
	is_catalog_invalidated INTEGER NOT NULL DEFAULT 1
);
INSERT INTO options (currentlist_id, favorites_id, history_id, history_all_id, history_recent_id, history_top_id, is_catalog_invalidated) VALUES (4, 2, 3, 1, 2, 3, 1);

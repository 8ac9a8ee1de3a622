-- Stand-in for the event database the app server exports for evt1: the server runs this SQL into
-- a fresh SQLite file for each database.zip request. {base} is replaced by the server's base url.
CREATE TABLE launch_items (oid TEXT, name TEXT, url TEXT, is_locked INTEGER, position INTEGER);
INSERT INTO launch_items VALUES ('li1', 'Event Compass', 'nx://eventCompass', 0, 1);
INSERT INTO launch_items VALUES ('li2', 'Attendees', 'nx://attendees', 0, 2);
INSERT INTO launch_items VALUES ('li3', 'Venue Map', 'nx://map', 0, 3);
INSERT INTO launch_items VALUES ('li4', 'Summit Quest', 'nx://game', 0, 4);
INSERT INTO launch_items VALUES ('li5', 'Search', 'nx://fullTextSearch', 0, 5);

CREATE TABLE attendees (oid TEXT, ident TEXT, ordered_display_name TEXT, job_title TEXT, organization_name TEXT, icon_url TEXT);
INSERT INTO attendees VALUES ('att1', 'jane.doe', 'Jane Doe', 'Head of Platform', 'Northwind Labs', '{base}v3/images/att1.png');
INSERT INTO attendees VALUES ('att2', 'omar.haddad', 'Omar Haddad', 'Mobile Engineer', 'Bluefin Apps', '{base}v3/images/att2.png');
INSERT INTO attendees VALUES ('att3', 'li.wei', 'Li Wei', 'Product Designer', 'Studio Kite', NULL);
INSERT INTO attendees VALUES ('att4', 'maria.santos', 'Maria Santos', 'CTO', 'Harbour Analytics', '{base}v3/images/att4.png');
INSERT INTO attendees VALUES ('att5', NULL, 'Pat Quinn', NULL, NULL, NULL);

CREATE TABLE maps (oid TEXT, name TEXT, image_url TEXT);
INSERT INTO maps VALUES ('map1', 'Venue Floor Plan', '{base}v3/images/map1.png');

CREATE TABLE locations (oid TEXT, map_oid TEXT, name TEXT, x REAL, y REAL, persisted INTEGER);
INSERT INTO locations VALUES ('loc1', 'map1', 'Main Stage', 0.50, 0.20, 1);
INSERT INTO locations VALUES ('loc2', 'map1', 'Room A', 0.15, 0.60, 1);
INSERT INTO locations VALUES ('loc3', 'map1', 'Room B', 0.85, 0.60, 1);
INSERT INTO locations VALUES ('loc4', 'map1', 'Coffee Bar', 0.40, 0.85, 0);
INSERT INTO locations VALUES ('loc5', 'map1', 'Registration', 0.50, 0.95, 0);

-- Stand-in for the event database the app server exports for evt2 (a smaller event: no map
-- content). {base} is replaced by the server's base url.
CREATE TABLE launch_items (oid TEXT, name TEXT, url TEXT, is_locked INTEGER, position INTEGER);
INSERT INTO launch_items VALUES ('li1', 'Event Compass', 'nx://eventCompass', 0, 1);
INSERT INTO launch_items VALUES ('li2', 'Attendees', 'nx://attendees', 0, 2);

CREATE TABLE attendees (oid TEXT, ident TEXT, ordered_display_name TEXT, job_title TEXT, organization_name TEXT, icon_url TEXT);
INSERT INTO attendees VALUES ('att21', 'sofia.berg', 'Sofia Berg', 'Design Lead', 'Fjord Studio', NULL);
INSERT INTO attendees VALUES ('att22', 'ken.ito', 'Ken Ito', 'Illustrator', NULL, NULL);

CREATE TABLE maps (oid TEXT, name TEXT, image_url TEXT);

CREATE TABLE locations (oid TEXT, map_oid TEXT, name TEXT, x REAL, y REAL, persisted INTEGER);

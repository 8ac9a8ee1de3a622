-- Stand-in for the event database the app server exports for evt3 (a preview event with only
-- its activity feed item in the menu).
CREATE TABLE launch_items (oid TEXT, name TEXT, url TEXT, is_locked INTEGER, position INTEGER);
INSERT INTO launch_items VALUES ('li1', 'Event Compass', 'nx://eventCompass', 0, 1);

CREATE TABLE attendees (oid TEXT, ident TEXT, ordered_display_name TEXT, job_title TEXT, organization_name TEXT, icon_url TEXT);

CREATE TABLE maps (oid TEXT, name TEXT, image_url TEXT);

CREATE TABLE locations (oid TEXT, map_oid TEXT, name TEXT, x REAL, y REAL, persisted INTEGER);

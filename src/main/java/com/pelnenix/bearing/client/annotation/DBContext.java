package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the database a piece of data lives in: the app-wide database or the selected event's
 * database.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface DBContext {

    enum DBContextType {
        APP,
        EVENT
    }
}

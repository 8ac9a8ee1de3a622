package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The app-wide database or the selected event's database.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface DBContext {

    enum DBContextType {
        APP,
        EVENT
    }
}

/*
 * Runtime-visible annotation that tags code with a target table and a version number; the defaults
 * are media_files and 0.
 */
package fm.audiobox.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface Migration {

    enum Table {
        media_files,
        folders,
        version
    }

    Table table() default Table.media_files;

    public int version() default 0;
  
}

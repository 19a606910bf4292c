package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in (stubs/) for the bridge host: the Android permissions asked for under one alias. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionSpec {
    String alias();

    String[] strings();
}

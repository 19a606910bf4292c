package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in (stubs/) for the bridge host: names a plugin and the permission aliases it may ask for. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginInfo {
    String name();

    PermissionSpec[] permissions() default {};
}

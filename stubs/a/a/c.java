// Stand-in for PermissionsDispatcher (obfuscated a.a.*): @NeedsPermission, the permissions a method needs.
package a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface c {
    String[] a();
}

// Stand-in for PermissionsDispatcher (obfuscated a.a.*): @OnPermissionDenied, the method run when the permissions are denied.
package a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface d {
    String[] a();
}

// Stand-in for PermissionsDispatcher (obfuscated a.a.*): @OnShowRationale, the method run to explain the permissions.
package a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface e {
    String[] a();
}

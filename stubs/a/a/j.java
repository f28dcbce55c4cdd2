// Stand-in for PermissionsDispatcher (obfuscated a.a.*): @RuntimePermissions, on a class that asks for permissions.
package a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface j {
}

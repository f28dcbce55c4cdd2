// Stand-in for the support annotations (obfuscated android.support.annotation.z): @NonNull.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface z {
}

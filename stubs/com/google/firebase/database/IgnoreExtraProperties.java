// Stand-in for the Firebase Realtime Database annotation of the same name (no registry serves that library here).
// On a class, it tells DataSnapshot.getValue(Class) to skip the node's keys that have no field, without a warning.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}

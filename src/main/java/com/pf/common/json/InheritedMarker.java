package com.pf.common.json;

/**
 * Type marker kept in class files but not at run time, declared inherited by subclasses.
 */
@java.lang.annotation.Inherited
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.CLASS)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface InheritedMarker {
}

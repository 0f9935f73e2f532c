/*
 * Immutable value for one permission's outcome: its name, whether it was granted, and whether a
 * rationale should be shown. Equality and hashing use all three fields, and both dereference name,
 * so name must be non-null.
 */
package com.branefen;

/**
 * POJO that contains the result of a single permission.
 */
public class Permission {
    public final String name;

    public final boolean granted;

    public final boolean shouldShowRequestPermissionRationale;

    Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this == other) {
            result = true;
        } else if ((other != null) && (getClass() == other.getClass())) {
            Permission permission = (Permission) other;
            // The two boolean flags are compared first, and the names only when both flags match.
            if ((this.granted == permission.granted) && (this.shouldShowRequestPermissionRationale == permission.shouldShowRequestPermissionRationale))
                result = this.name.equals(permission.name);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Example: name hash h, granted true, rationale false gives (h*31 + 1)*31 + 0.
        int hash = this.name.hashCode() * 31;
        return ((this.granted ? 1 : 0) + hash) * 31 + (this.shouldShowRequestPermissionRationale ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Permission{name='" + this.name + '\'' + ", granted=" + this.granted + ", shouldShowRequestPermissionRationale=" + this.shouldShowRequestPermissionRationale + '}';
    }
}

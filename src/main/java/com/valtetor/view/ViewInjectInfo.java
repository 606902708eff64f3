/*
 * Pairs an int parent id with any value, and compares and hashes both fields so that equal pairs
 * match as keys in hash-based collections.
 */
package com.valtetor.view;

public class ViewInjectInfo {
    public int parentId;
    public Object value;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ViewInjectInfo)) return false;
        ViewInjectInfo other = (ViewInjectInfo) obj;
        if (parentId != other.parentId) return false;
        // A null value equals only another null value.
        if (value == null)
            return other.value == null;
        return value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // A null value hashes as 0; a value hash of 2 with parentId 5 gives 31*2+5=67.
        int result = value == null ? 0 : value.hashCode();
        result = 31 * result + parentId;
        return result;
    }
}

/*
 * Marker interface with no methods; implementing types carry it only as a type.
 */
package com.pf.common.io;

public interface StreamMarker
{
}

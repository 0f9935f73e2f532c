/*
 * Declares an empty public class with no fields or methods.
 */
package com.torletro.roma.render;

public class RenderHelper
{
}

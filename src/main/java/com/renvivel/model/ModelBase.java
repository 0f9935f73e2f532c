package com.renvivel.model;

/**
 * The root of the server models.
 */
public abstract class ModelBase {
}

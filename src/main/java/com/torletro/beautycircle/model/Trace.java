/*
 * Declares an empty model type that adds no fields to those of Model.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class Trace extends Model {
}

/*
 * Sort orders for template queries; TemplateQuery defaults to New when no order is given.
 */
package com.renvivel.ycf.database.more.types;

public enum OrderType
{
    Download,
    New,
    Top,
    Custom
}

package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

/**
 * Basic expand and collapse operations of a live view.
 */
public interface LiveViewControl {
    /**
     * Initialize the drag helper.
     */
    public void initDragHelper();

    /**
     * Expand the live view.
     */
    public void expand();

    /**
     * Collapse the live view.
     */
    public void collapse();

    /**
     * These are state queries that pair with expand and collapse.
     */
    public boolean isExpanded();

    public boolean isTransitioning();
}

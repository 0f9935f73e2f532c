/*
 * Holds one group of panel settings with selected and expanded flags, both starting false.
 */
package com.renvivel.ycf.widgetpool.panel.bestfacepanel;

import java.util.List;

public class BestFaceGroup {
  private boolean selected = false;
  private boolean expanded = false;
  private List<BestFaceDataCenter.PanelSetting> items;

  public BestFaceGroup(List<BestFaceDataCenter.PanelSetting> items) {
    // Stores the caller's list reference, not a copy, so later changes to that list show through
    // getItems.
    this.items = items;
    this.selected = false;
    this.expanded = false;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public List<BestFaceDataCenter.PanelSetting> getItems() {
    return items;
  }

  public boolean isSelected() {
    return selected;
  }

}

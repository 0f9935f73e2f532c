package com.renvivel.ycf.widgetpool.panel.pimpleremoval;

import android.os.Bundle;

import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel.GeneralBeautifierPanel;

/**
 * Pimple removal: once the face is ready, the Venus helper removes the pimples it finds.
 */
public class PimpleRemovalPanel extends GeneralBeautifierPanel
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentPanel = StatusManager.Panel.PANEL_PIMPLE;
    }
}

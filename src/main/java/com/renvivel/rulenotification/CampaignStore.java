/*
 * Persists notification campaigns as JSON strings in a named preference store, one entry per
 * campaign ID. An add replaces a stored entry only when the incoming copy has a newer
 * lastModified, so stale copies never overwrite fresher ones. Reads parse the stored JSON back
 * into campaign objects on each call.
 */
package com.renvivel.rulenotification;

import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.NamedPreferences;

import java.util.Collection;
import java.util.HashSet;

public class CampaignStore
{
    /**
     * Each instance is bound to one preference file, so two stores with different names keep
     * separate campaign sets.
     */
    public CampaignStore(String storeName)
    {
        store = new NamedPreferences(PfCommon.getContext(), storeName);
        this.storeName = storeName;
    }

    private final NamedPreferences store;
    private final String storeName;

    /**
     * Ignores null campaigns or missing IDs. Writes only when nothing is stored or the stored copy
     * is strictly older. For example, stored lastModified 100 and incoming 100 is skipped, while
     * incoming 101 replaces it.
     */
    public void addCampaign(NotificationCampaign campaign)
    {
        if (campaign == null || campaign.campaignID == null)
            return;

        NotificationCampaign nc = getCampaign(campaign.campaignID);
        if (nc == null || nc.lastModified < campaign.lastModified)
        {
            Log.debug("Rooster", "Add Campaign to " + storeName + ": (" + campaign.campaignID + ")");
            store.putString(campaign.campaignID, campaign.toString());
        }
        else
        {
            Log.debug("Rooster", "Skip added Campaign: (" + campaign.campaignID + ")");
        }
    }

    public void removeCampaign(String campaignID)
    {
        Log.debug("Rooster", "Remove Campaign from" + storeName + ": (" + campaignID + ")");
        store.remove(campaignID);
    }

    /**
     * Presence is decided by any stored string under the ID; the JSON is not parsed here.
     */
    public boolean containsCampaign(String campaignID)
    {
        String value = store.getString(campaignID, null);
        Log.debug("Rooster", "Is Campaign in " + storeName + "? (" + campaignID + ") (" + Boolean.toString(value != null) + ")");
        return value != null;
    }

    public NotificationCampaign getCampaign(String campaignID)
    {
        String value = store.getString(campaignID, null);
        if (value != null)
            return Model.modelFromJsonString(NotificationCampaign.class, value);
        else
            return null;
    }

    /**
     * Every stored value is cast to String and parsed, so the preference file must hold only
     * campaign JSON. Results are collected into a HashSet, so the order is unspecified.
     */
    public Collection<NotificationCampaign> getAllCampaigns()
    {
        Collection<?> strCampaigns = store.getAll().values();
        Collection<NotificationCampaign> campaigns = new HashSet<>();
        for (Object str : strCampaigns)
            campaigns.add(Model.modelFromJsonString(NotificationCampaign.class, (String) str));
        return campaigns;
    }
}

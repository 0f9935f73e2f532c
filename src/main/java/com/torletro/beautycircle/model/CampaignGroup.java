/*
 * Describes a named group of campaigns with a rotation period, and looks a group up by name. The
 * lookup chains three tasks: the list request, a step that unwraps the response's results, and a
 * step that scans them for the first group whose name is equal.
 */
package com.torletro.beautycircle.model;

import com.torletro.beautycircle.model.network.CampaignGroupApi;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class CampaignGroup extends Model {
    public long id;
    public String name;
    public ArrayList<Campaign> campaigns;
    public long rotationPeriod;

    /**
     * Only the list returned for the arguments 0 and 20 is searched, so a group missing from that
     * response resolves to null.
     */
    public static PromisedTask<?, ?, CampaignGroup> getGroupByName(final String name) {
        return CampaignGroupApi.listCampaignGroups(0, 20).then(
            new PromisedTask<NetworkCommon.ListResponse<CampaignGroup>, Void, ArrayList<CampaignGroup>>() {
                @Override
                protected ArrayList<CampaignGroup> run(NetworkCommon.ListResponse<CampaignGroup> result) {
                    return result.results;
                }
            }).then(
            new PromisedTask<ArrayList<CampaignGroup>, Void, CampaignGroup>() {
                @Override
                public CampaignGroup run(ArrayList<CampaignGroup> result) {
                    // A null result list, or no equal name, resolves the chain to null instead of
                    // failing; the match is case-sensitive and a null argument never matches.
                    if (result != null) {
                        for (CampaignGroup group : result) {
                            if (group.name.equals(name)) {
                                return group;
                            }
                        }
                    }
                    return null;
                }
            });
    }
}

/*
 * Holds the success flag, service list and total count of an emergency-services response, with
 * Gson filling each field from the JSON key named in its SerializedName annotation.
 */
package com.solrivo.blooddonors.ui.emergency;

import com.google.gson.annotations.SerializedName;
import com.solrivo.blooddonors.data.model.EmergencyService;

import java.util.List;

public class EmergencyResponse {
    @SerializedName("success") private boolean success;
    /**
     * Gson leaves this null when the "services" key is absent.
     */
    @SerializedName("services") private List<EmergencyService> services;
    @SerializedName("total") private int total;

    public boolean isSuccess() { return success; }
    public List<EmergencyService> getServices() { return services; }
    public int getTotal() { return total; }
}

/*
 * Holds one remote data record read by Gson, mapping the JSON keys such as id, version,
 * app_version_low and app_version_high onto these fields, each of which defaults to an empty
 * string.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import com.google.gson.annotations.SerializedName;

public class KnowledgeDataRemoteInfo {
    @SerializedName("id")
    public String dataId = "";

    @SerializedName("data_name_en")
    public String dataNameEn = "";

    @SerializedName("version")
    public String dataVersionLatest = "";

    @SerializedName("app_version_low")
    public String appVersionMin = "";

    @SerializedName("app_version_high")
    public String appVersionMax = "";

    @SerializedName("update_info")
    public String updateInfo = "";
}

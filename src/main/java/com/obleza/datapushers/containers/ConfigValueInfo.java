/*
 * Pairs a user configuration prerequisite's numeric ID with its string value;
 * AccountDataSourceInfoContainer.fromJson builds one for each user-configured entry, and the
 * constructor assigns both fields through the setters.
 */
package com.obleza.datapushers.containers;

public class ConfigValueInfo
{
    private long configItemID;
    private String configValue;

    public ConfigValueInfo( long configItemIDParm, String configValueParm )
    {
        setConfigItemID(configItemIDParm);
        setConfigValue(configValueParm);
    }

    public long getConfigItemID() {
        return configItemID;
    }

    public void setConfigItemID(long configItemID) {
        this.configItemID = configItemID;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }
}

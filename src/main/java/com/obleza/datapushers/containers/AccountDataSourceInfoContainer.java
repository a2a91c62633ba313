/*
 * Holds one account's data source settings for a pusher run, which fromJson fills from a server
 * JSON object and the getters read back. fromJson sets the three IDs and the logging level, then
 * an optional timezone, the required database-access query and any of five optional lookup
 * queries, then the system configuration strings and user prerequisite entries. Its reads are
 * nested: user entries are read only when system items exist, and the last-sent time and pusher
 * status are read only when both sections exist. fromJson never fills the field definitions, so
 * callers set them separately. Both maps are filled with put into the existing instances, so a
 * second fromJson call merges keys rather than replacing the maps.
 */
package com.obleza.datapushers.containers;

import com.myblueiq.model.datasources.RemoteSystemStatus;
import com.myblueiq.utils.ValueExtractionUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class AccountDataSourceInfoContainer {

    /**
     * Starts as an empty list and is only changed through setFieldDefinitions.
     */
    private Collection<DataFieldDefinition> fieldDefinitions = new ArrayList<>();
    private long accountID;
    private long accountDataSourceID;
    private long systemDataSourceID;
    /**
     * Keeps 2 only until fromJson runs, because fromJson always overwrites it with the extracted
     * logging_level.
     */
    private int loggingLevel = 2;
    /**
     * Maps each key of data_source_configured_items to its string value.
     */
    private Map<String, String> systemConfigurationValues = new HashMap<>();
    /**
     * Maps each key of data_source_user_configured_prerequisite_items to the pair of that entry's
     * prerequisite ID and its value.
     */
    private Map<String, ConfigValueInfo> userConfigurationValues = new HashMap<>();
    /**
     * Stays null unless the JSON has data_point_timezone.
     */
    private TimeZone dataPointTimezone;
    /**
     * Stays 0 unless fromJson finds a numeric last-sent value.
     */
    private long lastTimePusherSentPointsBeforeThisRun;
    /**
     * Each of these five lookup queries keeps its previous value, null on a fresh instance, when
     * its key is absent from the JSON.
     */
    private String availableADACodesQuery;
    private String availableProvidersQuery;
    private String availablePaymentTypesQuery;
    private String availableAdjustmentTypesQuery;
    private String availableTransactionTypesQuery;
    private String checkDatabaseAccessQuery;
    /**
     * Has no setter, so only fromJson assigns it, and only on the path where both configuration
     * sections are present.
     */
    private RemoteSystemStatus dataPusherStatus;

    public AccountDataSourceInfoContainer()
    {
    }

    public Collection<DataFieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public void setFieldDefinitions( Collection<DataFieldDefinition> fieldDefinitions )
    {
        this.fieldDefinitions = fieldDefinitions;
    }

    public long getAccountID() {
        return accountID;
    }

    public void setAccountID( long accountID )
    {
        this.accountID = accountID;
    }

    public long getAccountDataSourceID() {
        return accountDataSourceID;
    }

    public void setAccountDataSourceID( long accountDataSourceID )
    {
        this.accountDataSourceID = accountDataSourceID;
    }

    public long getSystemDataSourceID()
    {
        return systemDataSourceID;
    }

    public void setSystemDataSourceID( long systemDataSourceID )
    {
        this.systemDataSourceID = systemDataSourceID;
    }

    public int getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel( int loggingLevel ) {
        this.loggingLevel = loggingLevel;
    }

    public Map<String, String> getSystemConfigurationValues()
    {
        // Returns the live map, so changes the caller makes are seen by this container.
        return systemConfigurationValues;
    }

    public void setSystemConfigurationValues(Map<String, String> systemConfigurationValues )
    {
        this.systemConfigurationValues = systemConfigurationValues;
    }

    public Map<String, ConfigValueInfo> getUserConfigurationValues() {
        return userConfigurationValues;
    }

    public void setUserConfigurationValues(Map<String, ConfigValueInfo> userConfigurationValues )
    {
        this.userConfigurationValues = userConfigurationValues;
    }

    public TimeZone getDataPointTimezone() {
        return dataPointTimezone;
    }

    public void setDataPointTimezone( TimeZone dataPointTimeZone )
    {
        this.dataPointTimezone = dataPointTimeZone;
    }

    public long getLastTimePusherSentPointsBeforeThisRun()
    {
        return lastTimePusherSentPointsBeforeThisRun;
    }

    public void setLastTimePusherSentPointsBeforeThisRun( long lastTimePusherSentPointsBeforeThisRun)
    {
        this.lastTimePusherSentPointsBeforeThisRun = lastTimePusherSentPointsBeforeThisRun;
    }

    public String getAvailableADACodesQuery() {
        return availableADACodesQuery;
    }

    public void setAvailableADACodesQuery(String availableADACodesQuery)
    {
        this.availableADACodesQuery = availableADACodesQuery;
    }

    public String getAvailableProvidersQuery() {
        return availableProvidersQuery;
    }

    public void setAvailableProvidersQuery(String availableProvidersQuery)
    {
        this.availableProvidersQuery = availableProvidersQuery;
    }

    public String getAvailablePaymentTypesQuery() {
        return availablePaymentTypesQuery;
    }

    public void setAvailablePaymentTypesQuery(String availablePaymentTypesQuery)
    {
        this.availablePaymentTypesQuery = availablePaymentTypesQuery;
    }

    public String getAvailableAdjustmentTypesQuery() {
        return availableAdjustmentTypesQuery;
    }

    public void setAvailableAdjustmentTypesQuery(String availableAdjustmentTypesQuery)
    {
        this.availableAdjustmentTypesQuery = availableAdjustmentTypesQuery;
    }

    public String getAvailableTransactionTypesQuery() {
        return availableTransactionTypesQuery;
    }

    public void setAvailableTransactionTypesQuery(String availableTransactionTypesQuery)
    {
        this.availableTransactionTypesQuery = availableTransactionTypesQuery;
    }

    public String getCheckDatabaseAccessQuery() {
        return checkDatabaseAccessQuery;
    }

    public void setCheckDatabaseAccessQuery(String checkDatabaseAccessQueryParm)
    {
        this.checkDatabaseAccessQuery = checkDatabaseAccessQueryParm;
    }

    public RemoteSystemStatus getDataPusherStatus() {
        return dataPusherStatus;
    }

    /**
     * Setters run before the section checks, so when one of the exceptions below is thrown the
     * instance is left partly filled with the values read before it.
     */
    public void fromJson(JsonObject json) {
        setAccountDataSourceID(ValueExtractionUtilities.extractDatabaseIDValue(json, "data_source_id", true));
        setAccountID(ValueExtractionUtilities.extractDatabaseIDValue(json, "account_id", true));
        setSystemDataSourceID(ValueExtractionUtilities.extractDatabaseIDValue(json, "system_data_source_id", true));
        setLoggingLevel(ValueExtractionUtilities.extractIntegerValue(json, "logging_level"));

        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize, so a misspelled
        // zone gives GMT rather than an error.
        if (json.containsKey("data_point_timezone")) {
            setDataPointTimezone(TimeZone.getTimeZone(ValueExtractionUtilities.extractStringValue(json, "data_point_timezone")));
        }
        // This key is required even though it has no containsKey guard: JsonObject.getString
        // throws when the name is missing or the value is not a JSON string.
        setCheckDatabaseAccessQuery(json.getString("check_database_access_query"));
        if (json.containsKey("available_ada_codes_query")) {
            setAvailableADACodesQuery(json.getString("available_ada_codes_query"));
        }
        if (json.containsKey("available_providers_query")) {
            setAvailableProvidersQuery(json.getString("available_providers_query"));
        }
        if (json.containsKey("available_payment_types_query")) {
            setAvailablePaymentTypesQuery(json.getString("available_payment_types_query"));
        }
        if (json.containsKey("available_adjustment_types_query")) {
            setAvailableAdjustmentTypesQuery(json.getString("available_adjustment_types_query"));
        }
        if (json.containsKey("available_transaction_types_query"))
        {
            setAvailableTransactionTypesQuery(json.getString("available_transaction_types_query"));
        }
        // The system configuration section is mandatory, and the else branch at the end of this
        // method throws without it.
        if (json.containsKey("data_source_configured_items"))
        {
            JsonObject systemConfigurationsJson = json.getJsonObject("data_source_configured_items");
            for (String key : systemConfigurationsJson.keySet())
            {
                // Every value in this section must be a JSON string, because getString throws
                // ClassCastException on a number or nested object.
                systemConfigurationValues.put(key, systemConfigurationsJson.getString(key));
            }

            if (json.containsKey("data_source_user_configured_prerequisite_items"))
            {
                JsonObject userConfigurationsJson = json.getJsonObject("data_source_user_configured_prerequisite_items");
                for (String key : userConfigurationsJson.keySet())
                {
                    // Each user entry must be an object holding a string "value" and a nested
                    // prerequisite object with a numeric ID; if any piece is missing, a getter
                    // here throws.
                    JsonObject curConfigurationObjectJson = userConfigurationsJson.getJsonObject(key);
                    String value = curConfigurationObjectJson.getString("value");

                    JsonObject prereqItemJson = curConfigurationObjectJson.getJsonObject("data_source_user_configured_prerequisite_item");
                    // For an entry "tz": {"value": "EST",
                    // "data_source_user_configured_prerequisite_item":
                    // {"system_data_source_user_configuration_prerequisite_id": 7}}, the map gets
                    // "tz" -> (7, "EST").
                    long configItemID =
                        prereqItemJson.getJsonNumber("system_data_source_user_configuration_prerequisite_id").longValue();

                    userConfigurationValues.put(key, new ConfigValueInfo(configItemID, value));
                }
                if (json.containsKey("last_time_service_sent_data_points_to_blue_server"))
                {
                    JsonValue rawLastSentTSValue = json.get("last_time_service_sent_data_points_to_blue_server");
                    // A JSON null or a non-numeric value is skipped, so the field keeps its
                    // earlier value.
                    if (rawLastSentTSValue != null && rawLastSentTSValue.getValueType() == JsonValue.ValueType.NUMBER)
                    {
                        setLastTimePusherSentPointsBeforeThisRun(((JsonNumber) rawLastSentTSValue).longValue());
                    }
                }
                // The status is required here: getString throws if the key is missing, and valueOf
                // throws IllegalArgumentException unless the text exactly matches a
                // RemoteSystemStatus constant name.
                dataPusherStatus = RemoteSystemStatus.valueOf(json.getString("data_pusher_status"));
            }
            else
            {
                // This is reached after the system map has already been filled, so the partial map
                // stays on the instance.
                throw new RuntimeException(getClass().getSimpleName() + " requires field: data_source_user_configured_prerequisite_items");
            }
        }
        else
        {
            throw new RuntimeException(getClass().getSimpleName() + " requires field: data_source_configured_items");
        }
    }
}

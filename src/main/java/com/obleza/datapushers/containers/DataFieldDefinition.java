/*
 * Abstract base for one mapped data field. fromJson reads the top-level data path and metric
 * formula member ID, the API name and data type from the nested system_data_source_field object,
 * and up to six optional lookup lists. encodeBuilder writes back only api_name and data_path, and
 * toJsonString serialises whatever encodeBuilder returns, so a subclass can override encodeBuilder
 * to add keys. Each list container is created empty, and fromJson passes matching arrays into the
 * existing container, so a missing list leaves its container unchanged. fromJson never sets
 * accountID, accountDataSourceID or dataPoints; callers assign them.
 */
package com.obleza.datapushers.containers;

import com.myblueiq.model.containers.ADACodeListContainer;
import com.myblueiq.model.containers.AdjustmentTypeListContainer;
import com.myblueiq.model.containers.PaymentTypeListContainer;
import com.myblueiq.model.containers.ProviderListContainer;
import com.myblueiq.model.containers.QuickBooksAccountListContainer;
import com.myblueiq.model.containers.TransactionTypeListContainer;
import com.myblueiq.model.datapoints.DenormalizedDataPoint;
import com.myblueiq.model.datasources.DataPointDataType;
import com.myblueiq.utils.ValueExtractionUtilities;

import java.util.ArrayList;
import java.util.Collection;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public abstract class DataFieldDefinition {
    /**
     * This ID and accountDataSourceID are not read by fromJson and stay 0 until a setter runs.
     */
    private long accountID;
    private long accountDataSourceID;
    private long metricFormulaMemberID;
    private String apiName;
    private String dataPath;
    private DataPointDataType dataPointType;
    /**
     * Each lookup container is created eagerly, so its getter returns a usable empty container
     * unless a setter replaces it with null.
     */
    private ADACodeListContainer adaCodes = new ADACodeListContainer();
    private ProviderListContainer providers = new ProviderListContainer();
    private PaymentTypeListContainer paymentTypes = new PaymentTypeListContainer();
    private QuickBooksAccountListContainer quickBooksAccounts = new QuickBooksAccountListContainer();
    private AdjustmentTypeListContainer adjustmentTypes = new AdjustmentTypeListContainer();
    private TransactionTypeListContainer transactionTypes = new TransactionTypeListContainer();
    /**
     * Starts empty and is only replaced through setDataPoints; nothing in this class adds to it.
     */
    private Collection<DenormalizedDataPoint> dataPoints = new ArrayList<>();

    public DataFieldDefinition()
    {
    }

    public long getAccountID() {
        return accountID;
    }

    public void setAccountID(long accountID) {
        this.accountID = accountID;
    }

    public long getAccountDataSourceID() {
        return accountDataSourceID;
    }

    public void setAccountDataSourceID( long accountDataSourceID )
    {
        this.accountDataSourceID = accountDataSourceID;
    }

    public long getMetricFormulaMemberID() {
        return metricFormulaMemberID;
    }

    public void setMetricFormulaMemberID( long metricFormulaMemberID )
    {
        this.metricFormulaMemberID = metricFormulaMemberID;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName( String apiName )
    {
        this.apiName = apiName;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath( String dataPath )
    {
        this.dataPath = dataPath;
    }

    public DataPointDataType getDataPointType() {
        return dataPointType;
    }

    public void setDataPointType( DataPointDataType dataPointType )
    {
        this.dataPointType = dataPointType;
    }

    public ADACodeListContainer getAdaCodes() {
        return adaCodes;
    }

    public void setAdaCodes(ADACodeListContainer adaCodes)
    {
        this.adaCodes = adaCodes;
    }

    public ProviderListContainer getProviders() {
        return providers;
    }

    public void setProviders(ProviderListContainer providerNames)
    {
        this.providers = providerNames;
    }

    public PaymentTypeListContainer getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(PaymentTypeListContainer paymentTypes)
    {
        this.paymentTypes = paymentTypes;
    }

    public AdjustmentTypeListContainer getAdjustmentTypes() {
        return adjustmentTypes;
    }

    public void setAdjustmentTypes(AdjustmentTypeListContainer adjustmentTypes)
    {
        this.adjustmentTypes = adjustmentTypes;
    }

    public TransactionTypeListContainer getTransactionTypes() {
        return transactionTypes;
    }

    public void setTransactionTypes(TransactionTypeListContainer transactionTypes)
    {
        this.transactionTypes = transactionTypes;
    }

    public QuickBooksAccountListContainer getQuickBooksAccounts() {
        return quickBooksAccounts;
    }

    public void setQuickBooksAccounts(QuickBooksAccountListContainer quickBooksAccounts)
    {
        this.quickBooksAccounts = quickBooksAccounts;
    }

    public Collection<DenormalizedDataPoint> getDataPoints() {
        return dataPoints;
    }

    public void setDataPoints( Collection<DenormalizedDataPoint> dataPoints )
    {
        this.dataPoints = dataPoints;
    }

    /**
     * Reads data_path from the top level and api_name and data_type from the nested
     * system_data_source_field object, so the two levels must not be swapped.
     */
    public void fromJson(JsonObject json) {
        setDataPath(ValueExtractionUtilities.extractStringValue(json, "data_path"));
        // getJsonObject returns null when the key is absent and throws ClassCastException when the
        // value is not an object.
        JsonObject dsField = json.getJsonObject("system_data_source_field");
        setApiName(ValueExtractionUtilities.extractStringValue(dsField, "api_name"));
        setDataPointType(ValueExtractionUtilities.extractEnumType(dsField, DataPointDataType.class, "data_type"));

        setMetricFormulaMemberID(ValueExtractionUtilities.extractDatabaseIDValue(json, "metric_formula_member_id"));

        // json.get returns null for a missing key, and the type test also skips a JSON null or a
        // non-array value, so only a real array reaches the container.
        JsonValue rawAdaCodesArray = json.get("ada_codes");
        if (rawAdaCodesArray != null && rawAdaCodesArray.getValueType() == JsonValue.ValueType.ARRAY)
        {
            // The container passed in is the one created at field initialisation or supplied
            // through setAdaCodes, not a new one.
            this.adaCodes.fromJsonArray(( JsonArray ) rawAdaCodesArray);
        }

        JsonValue rawProvidersArray = json.get("provider_names");
        if (rawProvidersArray != null && rawProvidersArray.getValueType() == JsonValue.ValueType.ARRAY)
        {
            this.providers.fromJsonArray(( JsonArray ) rawProvidersArray);
        }

        JsonValue rawPaymentTypesArray = json.get("payment_types");
        if (rawPaymentTypesArray != null && rawPaymentTypesArray.getValueType() == JsonValue.ValueType.ARRAY)
        {
            this.paymentTypes.fromJsonArray(( JsonArray ) rawPaymentTypesArray);
        }

        // The JSON key is quickbooks_accounts, spelled differently from the field name.
        JsonValue rawQuickBooksAccountsArray = json.get("quickbooks_accounts");
        if (rawQuickBooksAccountsArray != null && rawQuickBooksAccountsArray.getValueType() == JsonValue.ValueType.ARRAY)
        {
            this.quickBooksAccounts.fromJsonArray(( JsonArray ) rawQuickBooksAccountsArray);
        }

        JsonValue rawAdjustmentTypesArray = json.get("adjustment_types");
        if (rawAdjustmentTypesArray != null && rawAdjustmentTypesArray.getValueType() == JsonValue.ValueType.ARRAY)
        {
            this.adjustmentTypes.fromJsonArray(( JsonArray ) rawAdjustmentTypesArray);
        }

        JsonValue rawTransactionTypesArray = json.get("transaction_types");
        if (rawTransactionTypesArray != null && rawTransactionTypesArray.getValueType() == JsonValue.ValueType.ARRAY )
        {
            this.transactionTypes.fromJsonArray(( JsonArray ) rawTransactionTypesArray);
        }
    }

    /**
     * Serialises exactly what encodeBuilder returns, so an override in a subclass changes this
     * output too.
     */
    public String toJsonString() {
        JsonObjectBuilder builder = encodeBuilder();
        return builder.build().toString();
    }

    /**
     * Subclasses may override this and add keys to the builder returned by this base version
     * before it is built.
     */
    protected JsonObjectBuilder encodeBuilder() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // JsonObjectBuilder.add throws NullPointerException for a null String, so apiName and
        // dataPath must be set, for example by fromJson, before encoding.
        builder.add("api_name", getApiName());
        builder.add("data_path", getDataPath());
        return builder;
    }
}

package com.obleza.datapushers.sqlbased;

import com.obleza.datapushers.IDataFieldExtractionEngine;
import com.obleza.datapushers.containers.ConfigValueInfo;
import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.containers.PushRequest;
import com.myblueiq.model.containers.ADACodeListContainer;
import com.myblueiq.model.containers.AdjustmentTypeListContainer;
import com.myblueiq.model.containers.PaymentTypeListContainer;
import com.myblueiq.model.containers.ProviderListContainer;
import com.myblueiq.model.containers.QuickBooksAccountListContainer;
import com.myblueiq.model.containers.TransactionTypeListContainer;
import com.myblueiq.model.datapoints.DenormalizedDataPoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * The SQL-based field extraction engine interface.
 * <P>
 * This interface defines a number of functions that should be implemented by institution-specific
 * SQL-based extraction engines.  In particular, the implementation of the interface is required to be able to convert
 * the result set of the SQL query into objects that can then be pushed to BIQ.
 */
public interface IDataFieldExtractionEngineSQLBased extends IDataFieldExtractionEngine {

    /**
     * Creates a prepared statement for the given field definition.
     *
     * @param fieldDef The definition of the field we want to pull.
     * @param configMap Any configuration that may be used in the creation of the statement.
     * @param conn The Connection object to use in the creation of the statement.
     * @param request The originating PushRequest object used to extract the field
     * @return The PreparedStatement object that can be executed to pull the required set of fields.
     */
    public PreparedStatement createExtractionStatement(DataFieldDefinitionSQLBased fieldDef, 
                                                       Map<String, ConfigValueInfo> configMap,
                                                       Connection conn, PushRequest request);

    /**
     * Converts a given ResultSet object into a set of denormalized data points that can then be pushed to BIQ.
     *
     * @param fieldDef The definition of the field that we want to use to guide the conversion
     * @param results The resultset to convert
     * @return The set of denormalized data points that can then be pushed to BIQ
     * @throws SQLException if reading the result set fails
     */
    public Collection<DenormalizedDataPoint> convertResultsToDataPoints(DataFieldDefinition fieldDef, ResultSet results)
                                                                        throws SQLException;

    /**
     * Converts a given ResultSet object into a container of ADA codes that can then be pushed to BIQ.
     * <P>
     * This method should pull the fields necessary to create these ADA codes from the result set.
     * 
     * @param results The Resultset to convert
     * @return The ADACodeListContainer that results from the conversion
     */
    public ADACodeListContainer convertResultsToADACodeList(ResultSet results);

    /**
     * Converts a given ResultSet object into a container of Provider Definitions that can then be pushed to BIQ.
     * <P>
     * This method should pull the fields necessary to create these Providers from the result set.
     *
     * @param results  The Resultset to convert
     * @return The ProviderListContainer that results from the conversion
     */
    public ProviderListContainer convertResultsToProviderList(ResultSet results);

    /**
     * Converts a given ResultSet object into a container of Payment Type Definitions that can be pushed to BIQ.
     *
     * @param results The result set to convert
     * @return The PaymentTypeListContainer that results from the conversion
     */
    public PaymentTypeListContainer convertResultsToPaymentTypeList(ResultSet results);

    /**
     * Converts a given ResultSet object into a container of Adjustment Type Definitions that can be pushed to BIQ.
     *
     * @param results The result set to convert
     * @return The AdjustmentTypeListContainer that results from the conversion
     */
    public AdjustmentTypeListContainer convertResultsToAdjustmentTypeList(ResultSet results);

    /**
     * Converts a given ResultSet object into a container of Transaction Type Definitions to be pushed to BIQ.
     *
     * @param results The result set to convert
     * @return The TransactionTypeListContainer that results from the conversion
     */
    public TransactionTypeListContainer convertResultsToTransactionTypeList(ResultSet results);

    /**
     * Converts a given result set from the QuickBooks Account Definition fetch into a container of Quickbooks Account
     * Definitions to be pushed to BIQ.
     *
     * @param results The result set to convert
     * @return The QuickBooksAccountListContainer that results from the conversion
     */
    public QuickBooksAccountListContainer convertResultsToQuickBooksAccountList(ResultSet results);

}

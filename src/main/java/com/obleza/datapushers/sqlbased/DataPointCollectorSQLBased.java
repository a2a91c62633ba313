/*
 * Collects data points and lookup lists from a SQL database for an account data source and hands
 * them to the caller and the owning pusher. Every retrieval method follows one order: open the
 * shared connection if selfManageConnection is true, prepare and run a query (one per field
 * definition for data points, one in total for a list), pass the result set to the SQL-based
 * extraction engine for conversion, release the statement and result set, then close the
 * connection if this call opened it. A connect failure with SQLSTATE 28000 marks the pusher's
 * credentials bad and reports InvalidDirectCredentials before being rethrown as
 * DataPusherException. A query failure whose direct cause is a SocketException becomes
 * BlueJDBCNeedsReconnectException, and any other failure is wrapped in a RuntimeException.
 * validateDirectCredentials never uses the shared connection field; it opens and closes its own
 * connection for each account data source.
 */
package com.obleza.datapushers.sqlbased;

import com.obleza.datapushers.DataPointCollector;
import com.obleza.datapushers.DataPusherException;
import com.obleza.datapushers.IDataFieldExtractionEngine;
import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;
import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.containers.PushRequest;
import com.myblueiq.exceptions.BlueJDBCNeedsReconnectException;
import com.myblueiq.installedapps.InstalledAppLogger;
import com.myblueiq.model.containers.ADACodeListContainer;
import com.myblueiq.model.containers.AdjustmentTypeListContainer;
import com.myblueiq.model.containers.PaymentTypeListContainer;
import com.myblueiq.model.containers.ProviderListContainer;
import com.myblueiq.model.containers.QuickBooksAccountListContainer;
import com.myblueiq.model.containers.TransactionTypeListContainer;
import com.myblueiq.model.datapoints.DenormalizedDataPoint;
import com.myblueiq.model.datasources.RemoteSystemStatus;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

import java.net.ConnectException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The pusher passed to the constructor must be a DataPusherSQLBased, because
 * validateDirectCredentials and initDatabaseConnection cast getPusher() to that type.
 */
public class DataPointCollectorSQLBased extends DataPointCollector {

    /**
     * Standard SQLSTATE for an invalid authorization specification. The connect-failure handlers
     * compare getSQLState() against it to tell a credentials problem apart from other connect
     * errors.
     */
    public static final String SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION = "28000";

    /**
     * Shared by every method of this collector. It is set only through initDatabaseConnection and
     * cleared only by closeDatabaseConnection.
     */
    private Connection databaseConnection;

    /**
     * Typed to DataPusherSQLBased so that the later casts of getPusher() to that type succeed.
     */
    public DataPointCollectorSQLBased(DataPusherSQLBased pusher) {
        super(pusher);
    }

    /**
     * Runs one extraction query per field definition. Each converted point goes into that
     * definition's own data point collection and into the returned list. Example: two definitions
     * whose queries convert to 3 and 0 points return a list of 3, and the first definition's
     * collection grows by 3. The first failing field aborts the loop and throws, and points
     * already added to earlier definitions stay there.
     */
    @Override
    public Collection<DenormalizedDataPoint> getDataPointValues(AccountDataSourceInfoContainer adsContainer,
                                                                IDataFieldExtractionEngine engine,
                                                                boolean selfManageConnection,
                                                                PushRequest pushRequest) {
        // The engine must be the SQL-based kind. Any other engine fails here with
        // ClassCastException, before a connection is opened.
        IDataFieldExtractionEngineSQLBased myEngine = (IDataFieldExtractionEngineSQLBased) engine;

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // With no field definitions the loop never runs and this list is returned empty.
        Collection<DenormalizedDataPoint> returnSet = new ArrayList<DenormalizedDataPoint>();

        try {
            // With selfManageConnection false, the query runs on whatever connection the field
            // already holds, and that connection is left open at the end.
            if (selfManageConnection) {
                initDatabaseConnection(adsContainer);
            }
        } catch (Exception ex) {
            // Only a SQLException carries a SQLSTATE. ClassNotFoundException and other connect
            // errors go straight to the rethrow without changing the credentials flag.
            if (ex instanceof SQLException){
                SQLException sqlEx = (SQLException) ex;
                if(sqlEx.getSQLState().equals(SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION)) {
                    // The flag is set before the status is sent, so the pusher's state and the
                    // report to the server agree. No callback is passed with this report.
                    this.getPusher().setGoodCredentials(false);
                    this.getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                            adsContainer.getAccountDataSourceID(), null);
                    InstalledAppLogger.write("Warning:  Direct Credentials are invalid!!!",
                            Thread.currentThread().getId(), 0);
                }
            }
            // Every connect failure leaves this method as DataPusherException, whether or not it
            // was a credentials problem.
            throw new DataPusherException(ex, true);
        }

        try {
            for (DataFieldDefinition fieldDefinition : adsContainer.getFieldDefinitions()) {
                try {
                    // The engine builds the statement from the SQL-based definition, the user
                    // configuration values, the open connection and the push request. The
                    // definition is cast, so a definition of another type fails into the generic
                    // catch below.
                    statement = myEngine.createExtractionStatement((DataFieldDefinitionSQLBased) fieldDefinition,
                            adsContainer.getUserConfigurationValues(), this.databaseConnection, pushRequest);
                    // Logged at level 3 with the statement's text, before execution, so the log
                    // holds the query even if it then fails.
                    InstalledAppLogger.write("Executing query for field " + fieldDefinition.getApiName() +
                                    " (formula member id=" + fieldDefinition.getMetricFormulaMemberID() + ") '" +
                                    statement.toString(),
                            Thread.currentThread().getId(),
                            3);
                    resultSet = statement.executeQuery();
                    Collection<DenormalizedDataPoint> points = myEngine.convertResultsToDataPoints(fieldDefinition, resultSet);
                    // Callers that read getDataPoints() on each definition see the same point
                    // objects as those in the returned list.
                    Collection<DenormalizedDataPoint> resultPoints = fieldDefinition.getDataPoints();
                    for (DenormalizedDataPoint currentPoint : points) {
                        resultPoints.add(currentPoint);
                        returnSet.add(currentPoint);
                    }
                    // Closing and nulling after each field means the catch blocks never close
                    // objects that an earlier field already released.
                    resultSet.close();
                    resultSet = null;
                    statement.close();
                    statement = null;
                } catch (MySQLSyntaxErrorException mysqlEx) {
                    // Close failures are printed and ignored, so the exception thrown below is the
                    // original query error and not a close error.
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (SQLException sqlEx) {
                            System.err.println(sqlEx);
                        }
                        statement = null;
                    }
                    if (resultSet != null) {
                        try {
                            resultSet.close();
                        } catch (SQLException sqlEx) {
                            System.err.println(sqlEx);
                        }
                        resultSet = null;
                    }
                    throw new RuntimeException("Error is on " +
                            fieldDefinition.getApiName() +
                            " lastSQL=" +
                            AbstractDataFieldExtractionEngineSQLBased.mostRecentSql,
                            mysqlEx);
                } catch (Exception ex) {
                    // Any other failure, including one from conversion or from the casts, releases
                    // the statement and result set the same way.
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (SQLException sqlEx) {
                            System.err.println(sqlEx);
                        }
                        statement = null;
                    }
                    if (resultSet != null) {
                        try {
                            resultSet.close();
                        } catch (SQLException sqlEx) {
                            System.err.println(sqlEx);
                        }
                        resultSet = null;
                    }
                    // Only the direct cause is checked. A SocketException nested deeper in the
                    // chain gets the RuntimeException branch instead. The reconnect exception
                    // carries neither the cause nor the field name.
                    if (ex.getCause() instanceof SocketException) {
                        throw new BlueJDBCNeedsReconnectException();
                    } else {
                        throw new RuntimeException("Error is on " + fieldDefinition.getApiName(), ex);
                    }
                }
            }
        } finally {
            try {
                // Runs whether the loop finished or threw. If closing also throws, that
                // RuntimeException replaces any exception coming from the loop.
                if (selfManageConnection) {
                    closeDatabaseConnection();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // Reached only when every field's query and conversion succeeded.
        return returnSet;
    }


    /**
     * Opens a connection only when the field holds none, so a repeated call reuses the existing
     * connection instead of opening a second one.
     */
    private void initDatabaseConnection(AccountDataSourceInfoContainer adsContainer) throws ClassNotFoundException, SQLException {
        if (this.databaseConnection == null) {
            this.databaseConnection = initDatabaseConnectionAux(adsContainer, (DataPusherSQLBased) this.getPusher());
        }
    }

    /**
     * Static, so validateDirectCredentials can open a separate connection for each account data
     * source without touching the shared field. All connection details come from the pusher's
     * getConnection.
     */
    private static Connection initDatabaseConnectionAux(AccountDataSourceInfoContainer adsContainer,
                                      DataPusherSQLBased sqlBasedPusher) throws SQLException, ClassNotFoundException {
        return sqlBasedPusher.getConnection(adsContainer);
    }

    /**
     * Nulling after close lets the next initDatabaseConnection open a fresh connection instead of
     * reusing the closed one.
     */
    private void closeDatabaseConnection() throws SQLException {
        if (databaseConnection != null) {
            databaseConnection.close();
            databaseConnection = null;
        }
    }

    /**
     * The key strings are compile-time constants, so they can be read without an instance of the
     * enclosing collector, even though this class is not static.
     */
    public class ConnectionConfigurationKeys {
        public static final String JDBC_DRIVER = "jdbc_driver";
        public static final String DB_HOST = "db_host";
        public static final String DB_USER = "db_user";
        public static final String DB_PASS = "db_pass";
        public static final String DB_NAME = "db_name";
        public static final String DB_ENG = "db_eng";
    }

    /**
     * Checks every account data source of this data source by running that source's access-check
     * query on a new connection. A success reports Healthy with the callback and sets the
     * credentials flag true. A SQLException reports InvalidDirectCredentials and sets the flag
     * false. With several sources the flag therefore ends as the result of whichever source was
     * checked last. Failures are logged and reported rather than thrown.
     */
    @Override
    public void validateDirectCredentials(Runnable callback) throws ConnectException {
        DataPusherSQLBased pusher = (DataPusherSQLBased) this.getPusher();

        // The map keys are account data source IDs, and each key is the ID used in that source's
        // status report.
        Map<Long, AccountDataSourceInfoContainer> adsContainers = pusher.getRetriever().doGetAccountDataSourcesForDataSource();

        AccountDataSourceInfoContainer current = null;
        for (Long adsID: adsContainers.keySet()) {
            current = adsContainers.get(adsID);
            // Declared per iteration, so one source's connection and statement never carry over
            // into the next source's check.
            Connection con = null;
            PreparedStatement statement = null;
            try {
                con = initDatabaseConnectionAux(current, pusher);
                // The check query is taken from the container unchanged and runs with no
                // parameters bound.
                String query = current.getCheckDatabaseAccessQuery();
                statement = con.prepareStatement(query);

                InstalledAppLogger.write("Attempting to validate direct credentials...",
                        Thread.currentThread().getId(),
                        2);

                // The rows are never read. Only whether the query executes without a SQLException
                // decides success.
                ResultSet rs = null;
                try {
                    rs = statement.executeQuery();
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (Exception ex) {
                            System.err.println(ex);
                        }
                    }
                }

                // Closed before success is reported. A SQLException from this close also sends the
                // source into the failure branch.
                if (con != null) { con.close(); }

                InstalledAppLogger.write("Direct credentials validated successfully.", Thread.currentThread().getId(),
                        2);
                // Only a success passes the callback on. Every failure report passes null.
                pusher.onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.Healthy,
                        adsID, callback);
                this.getPusher().setGoodCredentials(true);

            } catch (SQLException ex) {
                InstalledAppLogger.write("Direct credentials validation FAILED!", ex,
                        Thread.currentThread().getId(), 0);
                pusher.onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                        adsID, null);
                // The fatal entry is written only when the flag was unknown (null) or true.
                // Example: three failing checks in a row write one fatal entry, until a success
                // sets the flag true again.
                if(this.getPusher().getIsGoodCredentials() == null || this.getPusher().getIsGoodCredentials() == true){
                    InstalledAppLogger.writeFatal("Data Pusher Invalid Credentials!!");
                }
                this.getPusher().setGoodCredentials(false);
                InstalledAppLogger.write("Warning!!  Pusher has invalid direct credentials",
                        Thread.currentThread().getId(), 1);
            } catch (ClassNotFoundException ex) {
                // A missing driver class is not treated as bad credentials. The flag is left as it
                // was and ErrorPreventedCompletion is reported instead.
                InstalledAppLogger.writeFatal(ex);
                pusher.onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.ErrorPreventedCompletion,
                        adsID, null);
            } finally {
                // A failed check still releases its statement and connection; closing a closed
                // one does nothing.
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
                if (con != null) {
                    try {
                        con.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
            }

        }
    }

    /**
     * Runs the container's ADA codes query and converts its rows with the engine. Connect handling
     * and error mapping are the same as in getDataPointValues. The result is whatever the
     * converter returns, because every failure throws.
     */
    @Override
    public ADACodeListContainer retrieveAvailableADACodeList(AccountDataSourceInfoContainer adsContainer,
                                                             IDataFieldExtractionEngine engine,
                                                             boolean selfManageConnection) {
        // A non-SQL engine fails here with ClassCastException before any connection is opened.
        IDataFieldExtractionEngineSQLBased myEngine = (IDataFieldExtractionEngineSQLBased) engine;

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            if (selfManageConnection) {
                initDatabaseConnection(adsContainer);
            }
        } catch (Exception ex) {
            if (ex instanceof SQLException){
                SQLException sqlEx = (SQLException) ex;
                // Same credentials check as getDataPointValues, except that the warning is logged
                // at level 1.
                if(sqlEx.getSQLState().equals(SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION)) {
                    this.getPusher().setGoodCredentials(false);
                    this.getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                            adsContainer.getAccountDataSourceID(), null);
                    InstalledAppLogger.write("Warning:  Direct Credentials are invalid!!!",
                            Thread.currentThread().getId(), 1);
                }
            }
            throw new DataPusherException(ex, true);
        }

        // Declared outside the try so that the syntax-error message can quote the query text.
        String rawSQL = null;
        ADACodeListContainer adaCodeList = null;
        try {
            try {
                rawSQL = adsContainer.getAvailableADACodesQuery();
                statement = this.databaseConnection.prepareStatement(rawSQL);
                InstalledAppLogger.write("Executing query to get list of ADA codes: '" +
                                statement.toString() + "'",
                        Thread.currentThread().getId(),
                        3);
                resultSet = statement.executeQuery();
                adaCodeList = myEngine.convertResultsToADACodeList(resultSet);
            } catch (MySQLSyntaxErrorException mysqlEx) {
                // The message carries the query read from the container, not the engine's most
                // recent SQL.
                throw new RuntimeException("Error is on retrieving ADA code list SQL=" +
                        rawSQL,
                        mysqlEx);
            } catch (Exception ex) {
                // As in getDataPointValues, only a direct SocketException cause becomes the
                // reconnect exception.
                if (ex.getCause() instanceof SocketException) {
                    throw new BlueJDBCNeedsReconnectException();
                } else {
                    throw new RuntimeException("Error is on retrieving ADA code list", ex);
                }
            } finally {
                // The statement and result set are closed in this finally block, so they are
                // released on success too, and before the outer finally closes the connection.
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    }
                    statement = null;
                }
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    } catch (NullPointerException sqlEx) {
                    }
                    resultSet = null;
                }
            }
        } finally {
            // Runs after the inner finally, so the connection is always released last. An
            // exception thrown while closing replaces any earlier one.
            try {
                if (selfManageConnection) {
                    closeDatabaseConnection();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // Null only if the converter returned null.
        return adaCodeList;
    }

    /**
     * Provider-list counterpart of retrieveAvailableADACodeList. It uses the container's providers
     * query and the engine's provider converter, with the same order of steps and the same error
     * mapping.
     */
    @Override
    public ProviderListContainer retrieveProviderList(AccountDataSourceInfoContainer adsContainer,
                                                      IDataFieldExtractionEngine engine,
                                                      boolean selfManageConnection) {
        IDataFieldExtractionEngineSQLBased myEngine = (IDataFieldExtractionEngineSQLBased) engine;

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            if (selfManageConnection) {
                initDatabaseConnection(adsContainer);
            }
        } catch (Exception ex) {
            if (ex instanceof SQLException){
                SQLException sqlEx = (SQLException) ex;
                // A credentials failure updates the flag and the status before the rethrow below.
                // Here the warning is logged at level 0.
                if(sqlEx.getSQLState().equals(SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION)) {
                    this.getPusher().setGoodCredentials(false);
                    this.getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                            adsContainer.getAccountDataSourceID(), null);
                    InstalledAppLogger.write("Warning:  Direct Credentials are invalid!!!",
                            Thread.currentThread().getId(), 0);
                }
            }
            throw new DataPusherException(ex, true);
        }

        String rawSQL = null;
        ProviderListContainer providerList = null;
        try {
            try {
                // The query text comes from the container and is prepared on the field's
                // connection. With selfManageConnection false, that is the connection the field
                // already holds.
                rawSQL = adsContainer.getAvailableProvidersQuery();
                statement = this.databaseConnection.prepareStatement(rawSQL);
                InstalledAppLogger.write("Executing query to get list of providers: '" + statement.toString() + "'",
                        Thread.currentThread().getId(),
                        3);
                resultSet = statement.executeQuery();
                providerList = myEngine.convertResultsToProviderList(resultSet);
            } catch (MySQLSyntaxErrorException mysqlEx) {
                throw new RuntimeException("Error is on retrieving provider list SQL=" + rawSQL, mysqlEx);
            } catch (Exception ex) {
                if (ex.getCause() instanceof SocketException) {
                    throw new BlueJDBCNeedsReconnectException();
                } else {
                    throw new RuntimeException("Error is on retrieving provider list", ex);
                }
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    }
                    statement = null;
                }
                // Closed after the statement. Close errors are printed and do not mask the
                // exception being thrown.
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    } catch (NullPointerException sqlEx) {
                    }
                    resultSet = null;
                }
            }
        } finally {
            try {
                if (selfManageConnection) {
                    closeDatabaseConnection();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return providerList;
    }

    /**
     * Payment-type counterpart of retrieveAvailableADACodeList. It uses the container's payment
     * types query and the engine's payment-type converter, with the same steps and error mapping.
     */
    @Override
    public PaymentTypeListContainer retrievePaymentTypeList(AccountDataSourceInfoContainer adsContainer, IDataFieldExtractionEngine engine, boolean selfManageConnection) {
        IDataFieldExtractionEngineSQLBased myEngine = (IDataFieldExtractionEngineSQLBased) engine;

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            if (selfManageConnection) {
                initDatabaseConnection(adsContainer);
            }
        } catch (Exception ex) {
            if (ex instanceof SQLException){
                SQLException sqlEx = (SQLException) ex;
                // When the SQLSTATE marks invalid authorization, the flag is cleared and the
                // status reported before the DataPusherException is thrown.
                if(sqlEx.getSQLState().equals(SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION)) {
                    this.getPusher().setGoodCredentials(false);
                    this.getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                            adsContainer.getAccountDataSourceID(), null);
                    InstalledAppLogger.write("Warning:  Direct Credentials are invalid!!!",
                            Thread.currentThread().getId(), 1);
                }
            }
            throw new DataPusherException(ex, true);
        }

        String rawSQL = null;
        PaymentTypeListContainer paymentTypeList = null;
        try {
            try {
                rawSQL = adsContainer.getAvailablePaymentTypesQuery();
                statement = this.databaseConnection.prepareStatement(rawSQL);
                InstalledAppLogger.write("Executing query to get list of collection/payment types: '" + statement.toString() + "'",
                        Thread.currentThread().getId(),
                        3);
                resultSet = statement.executeQuery();

                // Conversion happens inside the inner try, so a converter failure is wrapped with
                // the payment-type message and still releases the statement and result set.
                paymentTypeList = myEngine.convertResultsToPaymentTypeList(resultSet);
            } catch (MySQLSyntaxErrorException mysqlEx) {
                throw new RuntimeException("Error is on retrieving collection/payment types SQL=" + rawSQL, mysqlEx);
            } catch (Exception ex) {
                if (ex.getCause() instanceof SocketException) {
                    throw new BlueJDBCNeedsReconnectException();
                } else {
                    throw new RuntimeException("Error is on retrieving collection/payment types", ex);
                }
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    }
                    statement = null;
                }
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    } catch (NullPointerException sqlEx) {
                    }
                    resultSet = null;
                }
            }
        } finally {
            try {
                if (selfManageConnection) {
                    closeDatabaseConnection();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return paymentTypeList;
    }

    /**
     * Adjustment-type counterpart of retrieveAvailableADACodeList. It uses the container's
     * adjustment types query and the engine's adjustment-type converter, with the same steps and
     * error mapping.
     */
    @Override
    public AdjustmentTypeListContainer retrieveAdjustmentTypeList(AccountDataSourceInfoContainer adsContainer, IDataFieldExtractionEngine engine, boolean selfManageConnection) {

        IDataFieldExtractionEngineSQLBased myEngine = (IDataFieldExtractionEngineSQLBased) engine;

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            if (selfManageConnection) {
                initDatabaseConnection(adsContainer);
            }
        } catch (Exception ex) {
            if (ex instanceof SQLException){
                SQLException sqlEx = (SQLException) ex;
                if(sqlEx.getSQLState().equals(SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION)) {
                    this.getPusher().setGoodCredentials(false);
                    this.getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                            adsContainer.getAccountDataSourceID(), null);
                    InstalledAppLogger.write("Warning:  Direct Credentials are invalid!!!",
                            Thread.currentThread().getId(), 1);
                }
            }
            throw new DataPusherException(ex, true);
        }

        String rawSQL = null;
        AdjustmentTypeListContainer adjustmentTypeList = null;
        try {
            try {
                // Read inside the try, so a failure while fetching the query text is also wrapped
                // as a retrieval error.
                rawSQL = adsContainer.getAvailableAdjustmentTypesQuery();
                statement = this.databaseConnection.prepareStatement(rawSQL);
                InstalledAppLogger.write("Executing query to get list of adjustment types: '" + statement.toString() + "'",
                        Thread.currentThread().getId(),
                        3);
                resultSet = statement.executeQuery();

                adjustmentTypeList = myEngine.convertResultsToAdjustmentTypeList(resultSet);
            } catch (MySQLSyntaxErrorException mysqlEx) {
                throw new RuntimeException("Error is on retrieving adjustment types SQL=" + rawSQL, mysqlEx);
            } catch (Exception ex) {
                if (ex.getCause() instanceof SocketException) {
                    throw new BlueJDBCNeedsReconnectException();
                } else {
                    throw new RuntimeException("Error is on retrieving adjustment types", ex);
                }
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    }
                    statement = null;
                }
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    } catch (NullPointerException sqlEx) {
                    }
                    resultSet = null;
                }
            }
        } finally {
            try {
                if (selfManageConnection) {
                    closeDatabaseConnection();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return adjustmentTypeList;
    }

    /**
     * Transaction-type counterpart of retrieveAvailableADACodeList. It uses the container's
     * transaction types query and the engine's transaction-type converter, with the same steps and
     * error mapping.
     */
    @Override
    public TransactionTypeListContainer retrieveTransactionTypeList(AccountDataSourceInfoContainer adsContainer,
                                                                    IDataFieldExtractionEngine engine,
                                                                    boolean selfManageConnection) {
        IDataFieldExtractionEngineSQLBased myEngine = (IDataFieldExtractionEngineSQLBased) engine;

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            if (selfManageConnection) {
                initDatabaseConnection(adsContainer);
            }
        } catch (Exception ex) {
            if (ex instanceof SQLException){
                SQLException sqlEx = (SQLException) ex;
                if(sqlEx.getSQLState().equals(SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION)) {
                    this.getPusher().setGoodCredentials(false);
                    this.getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                            adsContainer.getAccountDataSourceID(), null);
                    InstalledAppLogger.write("Warning:  Direct Credentials are invalid!!!",
                            Thread.currentThread().getId(), 1);
                }
            }
            throw new DataPusherException(ex, true);
        }

        String rawSQL = null;
        TransactionTypeListContainer transactionTypeList = null;
        try {
            try {
                rawSQL = adsContainer.getAvailableTransactionTypesQuery();
                statement = this.databaseConnection.prepareStatement(rawSQL);
                InstalledAppLogger.write(
                        "Executing query to get list of transaction types: '" + statement.toString() + "'",
                        Thread.currentThread().getId(),
                        3);
                // Executed on the shared connection. A dropped link shows up here as a
                // SocketException cause and is mapped to the reconnect exception below.
                resultSet = statement.executeQuery();

                transactionTypeList = myEngine.convertResultsToTransactionTypeList(resultSet);
            } catch (MySQLSyntaxErrorException mysqlEx) {
                throw new RuntimeException("Error is on retrieving transaction types SQL=" + rawSQL, mysqlEx);
            } catch (Exception ex) {
                if (ex.getCause() instanceof SocketException) {
                    throw new BlueJDBCNeedsReconnectException();
                } else {
                    throw new RuntimeException("Error is on retrieving transaction types", ex);
                }
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    }
                    statement = null;
                }
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    } catch (NullPointerException sqlEx) {
                    }
                    resultSet = null;
                }
            }
        } finally {
            try {
                if (selfManageConnection) {
                    closeDatabaseConnection();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return transactionTypeList;
    }

    /**
     * Runs the container's getAvailableADACodesQuery and hands the rows to the engine's
     * account-list converter. The rest follows the other list methods: optional connect, one
     * query, release in the inner finally, connection close in the outer finally.
     */
    @Override
    public QuickBooksAccountListContainer retrieveAvailableQuickBooksAccountList(AccountDataSourceInfoContainer adsContainer, IDataFieldExtractionEngine engine, boolean selfManageConnection) {

        IDataFieldExtractionEngineSQLBased myEngine = (IDataFieldExtractionEngineSQLBased) engine;

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            if (selfManageConnection) {
                initDatabaseConnection(adsContainer);
            }
        } catch (Exception ex) {
            if (ex instanceof SQLException){
                SQLException sqlEx = (SQLException) ex;
                if(sqlEx.getSQLState().equals(SQL_EXCEPTION_INVALID_AUTHORIZATION_SPECIFICATION)) {
                    this.getPusher().setGoodCredentials(false);
                    this.getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.InvalidDirectCredentials,
                            adsContainer.getAccountDataSourceID(), null);
                    // This overload of write is called without a thread ID, unlike the matching
                    // warnings in the other methods.
                    InstalledAppLogger.write("Warning:  Direct Credentials are invalid!!!", 1);
                }
            }
            throw new DataPusherException(ex, true);
        }

        String rawSQL = null;
        QuickBooksAccountListContainer quickBooksAccountContainers = null;
        try {
            try {
                // The same query getter as retrieveAvailableADACodeList, so both methods send
                // identical SQL and differ only in the converter applied to the rows.
                rawSQL = adsContainer.getAvailableADACodesQuery();
                statement = this.databaseConnection.prepareStatement(rawSQL);
                InstalledAppLogger.write("Executing query to get list of QuickBooks accounts: '" + statement.toString() + "'",
                        3);
                resultSet = statement.executeQuery();
                quickBooksAccountContainers = myEngine.convertResultsToQuickBooksAccountList(resultSet);
            } catch (MySQLSyntaxErrorException mysqlEx) {
                throw new RuntimeException("Error is on retrieving QuickBooks account list SQL=" + rawSQL, mysqlEx);
            } catch (Exception ex) {
                if (ex.getCause() instanceof SocketException) {
                    throw new BlueJDBCNeedsReconnectException();
                } else {
                    throw new RuntimeException("Error is on retrieving QuickBooks account list", ex);
                }
            } finally {
                // The statement is released first, then the result set, whether the conversion
                // succeeded or threw.
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    }
                    statement = null;
                }
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException sqlEx) {
                        System.err.println(sqlEx);
                    }
                    resultSet = null;
                }
            }
        } finally {
            try {
                if (selfManageConnection) {
                    closeDatabaseConnection();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // Returns the converter's container unchanged. Any failure has already been thrown as one
        // of the runtime exceptions above.
        return quickBooksAccountContainers;
    }
}

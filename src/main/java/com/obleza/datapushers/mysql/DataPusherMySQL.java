/*
 * Plugs MySQL specifics into the generic SQL-based pusher, which runs the service through
 * serviceMain and calls back into these overrides. The overrides supply the provider enum, a new
 * field definition per metric field, the shared extraction engine that turns result rows into data
 * points, the point encoder and the configuration key names. getConnection builds a JDBC
 * connection for one account data source from its configured items. It looks up host, database,
 * user and password through the same key getters the class exposes, so those getters and
 * getConnection always read the same items.
 */
package com.obleza.datapushers.mysql;

import com.obleza.datapushers.IDataFieldExtractionEngine;
import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;
import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.sqlbased.DataPointCollectorSQLBased;
import com.obleza.datapushers.sqlbased.DataPusherSQLBased;
import com.myblueiq.constants.SystemDataSourceProvider;
import com.myblueiq.model.datapoints.serialization.DenormalizedDataPointEncoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.boris.winrun4j.ServiceException;

/**
 * The data pusher for MySQL practice databases. The connection settings of each account data source
 * are its configured items (data_source_configured_items) under the ConnectionConfigurationKeys.
 */
public class DataPusherMySQL extends DataPusherSQLBased
{
	public static final String SERVICE_NAME = "datapushermysql";

	/**
	 * One engine and one encoder are created with the pusher; each call to their getters below
	 * returns these same instances rather than building new ones.
	 */
	private final DataFieldExtractionEngineMySQL extractionEngine = new DataFieldExtractionEngineMySQL();
	private final DenormalizedDataPointEncoder dataPointEncoder = new DenormalizedDataPointEncoder();

	public DataPusherMySQL()
	{
		// serviceMain does not create the collector, so the pusher brings its own.
		setCollector(new DataPointCollectorSQLBased(this));
	}

	/**
	 * What the WinRun4J launcher does on Windows: args[0] is the home directory.
	 */
	public static void main(String[] args) throws ServiceException
	{
		// args is passed on unchanged, so the home directory must be args[0], as
		// PusherHarness.startPusher supplies it.
		new DataPusherMySQL().serviceMain(args);
	}

	/**
	 * This getter and the next both return the same MySQL constant.
	 */
	@Override
	public SystemDataSourceProvider getPusherSpecies()
	{
		return SystemDataSourceProvider.MySQL;
	}

	@Override
	public SystemDataSourceProvider getSystemDataSourceProviderEnum()
	{
		return SystemDataSourceProvider.MySQL;
	}

	/**
	 * Each call returns a new, empty definition that the caller then fills, as
	 * ExtractionStatementTest does through setSqlConfigJson.
	 */
	@Override
	public DataFieldDefinition makeDataFieldDefinitionInstance()
	{
		return new DataFieldDefinitionMySQL();
	}

	@Override
	public IDataFieldExtractionEngine getDataFieldExtractionEngine()
	{
		return extractionEngine;
	}

	@Override
	protected DenormalizedDataPointEncoder getDataPointJsonEncoder()
	{
		return dataPointEncoder;
	}

	@Override
	public String getServiceName()
	{
		return SERVICE_NAME;
	}

	/**
	 * The four key getters return the shared ConnectionConfigurationKeys names, and getConnection
	 * reads its items through these getters rather than the constants directly.
	 */
	@Override
	public String getDBHostNameKey()
	{
		return DataPointCollectorSQLBased.ConnectionConfigurationKeys.DB_HOST;
	}

	@Override
	public String getDBNameKey()
	{
		return DataPointCollectorSQLBased.ConnectionConfigurationKeys.DB_NAME;
	}

	@Override
	public String getDBUsernameKey()
	{
		return DataPointCollectorSQLBased.ConnectionConfigurationKeys.DB_USER;
	}

	@Override
	public String getDBPasswordKey()
	{
		return DataPointCollectorSQLBased.ConnectionConfigurationKeys.DB_PASS;
	}

	/**
	 * Loads the driver named under jdbc_driver and opens jdbc:db_eng://db_host/db_name.
	 */
	@Override
	public Connection getConnection(AccountDataSourceInfoContainer adsInfoContainer) throws SQLException, ClassNotFoundException
	{
		Map<String, String> items = adsInfoContainer.getSystemConfigurationValues();
		// Loading the named class lets the driver register itself with DriverManager before the
		// connection is requested; an unknown class name throws ClassNotFoundException, which
		// PushDataTest provokes to keep the credentials unverified.
		Class.forName(items.get(DataPointCollectorSQLBased.ConnectionConfigurationKeys.JDBC_DRIVER));
		String url = "jdbc:" + items.get(DataPointCollectorSQLBased.ConnectionConfigurationKeys.DB_ENG) + "://"
				+ items.get(getDBHostNameKey()) + "/" + items.get(getDBNameKey());
		// User and password go as separate arguments rather than in the URL; a refused login
		// surfaces as SQLException to the caller.
		return DriverManager.getConnection(url, items.get(getDBUsernameKey()), items.get(getDBPasswordKey()));
	}
}

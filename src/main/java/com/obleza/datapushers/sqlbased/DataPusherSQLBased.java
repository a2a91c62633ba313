/*
 * Declares what a SQL-backed data pusher must provide: the keys that name its database host,
 * database name, username and password, and a way to open a JDBC Connection for an account data
 * source.
 */
package com.obleza.datapushers.sqlbased;

import com.obleza.datapushers.DataPusher;
import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DataPusherSQLBased extends DataPusher
{
	public abstract String getDBHostNameKey();

	public abstract String getDBNameKey();

	public abstract String getDBUsernameKey();

	public abstract String getDBPasswordKey();

	public abstract Connection getConnection(AccountDataSourceInfoContainer adsInfoContainer) throws SQLException, ClassNotFoundException;
}

package com.obleza.datapushers.mysql;

import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.sqlbased.AbstractDataFieldExtractionEngineSQLBased;
import com.myblueiq.model.datapoints.DenormalizedDataPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Extraction engine for MySQL practice databases. A field's SQL must return one row per data point
 * with the columns start_time and end_time (epoch milliseconds) and value.
 */
public class DataFieldExtractionEngineMySQL extends AbstractDataFieldExtractionEngineSQLBased
{
	public static final String START_TIME_COLUMN = "start_time";
	public static final String END_TIME_COLUMN = "end_time";
	public static final String VALUE_COLUMN = "value";

	@Override
	public Collection<DenormalizedDataPoint> convertResultsToDataPoints(DataFieldDefinition fieldDef, ResultSet results) throws SQLException
	{
		Collection<DenormalizedDataPoint> points = new ArrayList<>();
		while (results.next())
		{
			points.add(new DenormalizedDataPoint(results.getLong(START_TIME_COLUMN), results.getLong(END_TIME_COLUMN), results.getDouble(VALUE_COLUMN)));
		}
		return points;
	}
}

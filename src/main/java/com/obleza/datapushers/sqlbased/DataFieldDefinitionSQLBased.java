/*
 * Extends the base data field definition with the JSON text of its SQL configuration. fromJson
 * reads that text from the sql_config value of the nested system_data_source_field object.
 */
package com.obleza.datapushers.sqlbased;

import com.obleza.datapushers.containers.DataFieldDefinition;
import com.myblueiq.utils.ValueExtractionUtilities;

import javax.json.JsonObject;

public abstract class DataFieldDefinitionSQLBased extends DataFieldDefinition
{
	private String sqlConfigJson;

	public String getSqlConfigJson()
	{
		return sqlConfigJson;
	}

	public void setSqlConfigJson(String sqlConfigJson)
	{
		this.sqlConfigJson = sqlConfigJson;
	}

	@Override
	public void fromJson(JsonObject json)
	{
		// The base class reads its own fields before the SQL config is added.
		super.fromJson(json);
		
		JsonObject systemDataSourceField = json.getJsonObject("system_data_source_field");

		this.setSqlConfigJson(ValueExtractionUtilities.extractStringValue(systemDataSourceField, "sql_config"));
	}
	

}

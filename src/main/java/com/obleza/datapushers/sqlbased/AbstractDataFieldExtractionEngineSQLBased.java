package com.obleza.datapushers.sqlbased;

import com.obleza.datapushers.containers.ConfigValueInfo;
import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.containers.PushRequest;
import com.myblueiq.model.containers.ADACodeContainer;
import com.myblueiq.model.containers.ADACodeListContainer;
import com.myblueiq.model.containers.AdjustmentTypeContainer;
import com.myblueiq.model.containers.AdjustmentTypeListContainer;
import com.myblueiq.model.containers.PaymentTypeContainer;
import com.myblueiq.model.containers.PaymentTypeListContainer;
import com.myblueiq.model.containers.ProviderContainer;
import com.myblueiq.model.containers.ProviderListContainer;
import com.myblueiq.model.containers.QuickBooksAccountContainer;
import com.myblueiq.model.containers.QuickBooksAccountListContainer;
import com.myblueiq.model.containers.TransactionTypeContainer;
import com.myblueiq.model.containers.TransactionTypeListContainer;
import com.myblueiq.utils.PortableUtils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Base for SQL-backed extraction engines. It turns a definition's JSON SQL config into a
 * PreparedStatement (token expansion first, then parameter binding) and maps result sets into
 * container lists.
 */
public abstract class AbstractDataFieldExtractionEngineSQLBased implements IDataFieldExtractionEngineSQLBased
{
	// ===========================================================================================
	// Constants
	
	private static final String SQL = "sql";

	private static final String PARAMETERS = "parameters";

	private static final String TYPE = "type";
	
	private static final String VALUE = "value";

	private static final String POLICY_VALUE_REF = "${";

	private static final String FIELD_DEFINITION_REF = "$fielddef{";

	private static final String REF_CLOSE = "}";
	
	private static final String PAYMENT_TYPE_LIST_TOKEN_START = "%{PAYMENT_TYPES=";
	
	private static final String ADJUSTMENT_TYPE_LIST_TOKEN_START = "%{ADJUSTMENT_TYPES=";

	private static final String TRANSACTION_TYPE_LIST_TOKEN_START = "%{TRANSACTION_TYPES=";

	private static final String PROVIDER_NAME_LIST_TOKEN_START = "%{PROVIDERS=";
	
	private static final String ADA_CODE_LIST_TOKEN_START = "%{ADA_CODES=";
	
	private static final String START_TIME_REF = "${START_TIME}";
	
	private static final String END_TIME_REF = "${END_TIME}";
	
	private static final String START_SQLDATETIME_REF = "${START_SQLDATETIME}";
	
	private static final String END_SQLDATETIME_REF = "${END_SQLDATETIME}";
	
	private static final SimpleDateFormat SQLDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static String mostRecentSql;
	
	// ===========================================================================================
	
    @Override
	public PreparedStatement createExtractionStatement(DataFieldDefinitionSQLBased dataFieldDefinition,
			                                               Map<String,ConfigValueInfo> policies,
			                                               Connection connection,
			                                               PushRequest pushRequest)
	{
		return buildSQLForDataFieldDefinition(dataFieldDefinition, policies, connection, pushRequest);
	}

	// ===========================================================================================
	
	/*
	 * A data field definition holds a jsonized PreparedStatement containing SQL and parameters, that
	 * fully describe a prepared statement.  Here are two examples:
	 * 
	 *  EXAMPLE 1:
	 * { "sql":"SELECT A,B,C FROM TABLE WHERE ID = ? AND CODE = ?",
	 *   "parameters": [
	 *                   { "type":"int", "value":100 },
	 *                   { "type":"string", "value":"ABC" }
	 *                 ]
	 * }
	 * 
	 * EXAMPLE 2:
	 * { "sql":"SELECT A,B,C FROM TABLE WHERE ID = ? AND CODE = ?",
	 *   "parameters": [
	 *                   { "type":"int", "value":100 },
	 *                   { "type":"string", "value":"${SOME_STRING_POLICY_VALUE}" }
	 *                 ]
	 * }
	 */
    public PreparedStatement buildSQLForDataFieldDefinition(DataFieldDefinitionSQLBased definition,
    		                                                Map<String,ConfigValueInfo> policies,
                                                            Connection connection,
                                                            PushRequest pushRequest)
	{
		PreparedStatement preparedStatement = null;
		
		String sqlConfigJson = definition.getSqlConfigJson();
		JsonObject root;
		try
		{
		  JsonReader reader = Json.createReader(new StringReader(sqlConfigJson));
		  root = reader.readObject();
		}
		catch (Exception ex)
		{
			// The raw config text goes into the message so the definition that failed to parse can
			// be identified.
			throw new RuntimeException("Problem string: " + sqlConfigJson + "\n" + ex);
		}

		try
		{
		  String sql = root.getString(SQL);
		  // Tokens are expanded in the SQL text before prepareStatement, because each one becomes
		  // a literal IN list or " 1 = 1 " rather than a bound "?". Each expander handles only its
		  // own token prefix.
		  sql = checkSQLForADATokens(sql, definition);
		  sql = checkSQLForProviderTokens(sql, definition);
		  sql = checkSQLForPaymentTypeTokens(sql, definition);
		  sql = checkSQLForAdjustmentTypeTokens(sql, definition);
		  sql = checkSQLForTransactionTypeTokens(sql, definition);
		  
		  mostRecentSql = sql;
		  
		  preparedStatement = connection.prepareStatement(sql);
		  
		  JsonArray parametersArrayJson = root.getJsonArray(PARAMETERS);
		  // Without "parameters" nothing is bound, which only suits SQL that has no "?"
		  // placeholders.
		  if (parametersArrayJson != null)
		  {
		    try
		    {
		      setPreparedStatementParameterValues(definition, preparedStatement, parametersArrayJson, policies, pushRequest);	  
		    }
		    catch (SQLException | RuntimeException ex)
		    {
		      // the caller never receives the statement, so it is closed here
		      preparedStatement.close();
		      throw ex;
		    }
		  }

		  return preparedStatement;
		}
		catch (RuntimeException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new RuntimeException("This exception was encountered while building SQL for field '" + definition.getApiName() + "'", ex);
		}
	}
	
	// ===========================================================================================
	
	private void setPreparedStatementParameterValues(DataFieldDefinition fieldDefinition, PreparedStatement statement,
	                                                 JsonArray jsonParameterValues,
	                                                 Map<String,ConfigValueInfo> policies,
	                                                 PushRequest pushRequest) throws SQLException
	{
		// this should never happen
		if (null == jsonParameterValues)
		  throw new IllegalArgumentException("jsonParameterValues cannot be null");
		
		for (int i = 0; i < jsonParameterValues.size(); i++)
		{
			// JSON array positions start at 0 and JDBC parameter indexes at 1, so entry 0 binds
			// the first "?". The array order must match the placeholder order in the SQL.
			int preparedStatementIndex = i + 1;

			JsonObject parameterValue = jsonParameterValues.getJsonObject(i);
			String type = parameterValue.getString(TYPE);
			// Every entry needs "type" and "value". getString throws if "type" is absent, and a
			// missing "value" leaves jsonValue null, so the next line throws NullPointerException.
			// Only numbers and strings are accepted.
			JsonValue jsonValue = parameterValue.get(VALUE);
			
			if (jsonValue.getValueType() == JsonValue.ValueType.NUMBER)
			{
				// straight forward: set the value, based on the specified type
				setNumericTypeForPreparedStatementIndex((JsonNumber) jsonValue, type, preparedStatementIndex, statement);
			}
			else if (jsonValue.getValueType() == JsonValue.ValueType.STRING)
			{
				// this could be a normal String, or the name of a policy value
				String stringValue = ((JsonString) jsonValue).getString().trim();
				
				// Exact time tokens are tested before the generic "${...}" policy pattern, because
				// they would match it too and then be looked up as policy keys. START_TIME and
				// END_TIME bind the request's millisecond values as longs.
				if (stringValue.equals(START_TIME_REF))
				{
					statement.setLong(preparedStatementIndex, pushRequest.getStartTime());
				}
				else if (stringValue.equals(END_TIME_REF))
				{
					statement.setLong(preparedStatementIndex, pushRequest.getEndTime());
				}
				else if (stringValue.equals(START_SQLDATETIME_REF))
				{
					// Binds a "yyyy-MM-dd HH:mm:ss" string in the JVM default time zone: hours run
					// 0-23 and milliseconds are dropped, so 12:30:45.999 binds as 12:30:45.
					String formattedDate = SQLDATEFORMAT.format(PortableUtils.getCalendarInstanceFromMilliseconds(pushRequest.getStartTime()).getTime());
					statement.setString(preparedStatementIndex, formattedDate);
				}
				else if (stringValue.equals(END_SQLDATETIME_REF))
				{
					String formattedDate = SQLDATEFORMAT.format(PortableUtils.getCalendarInstanceFromMilliseconds(pushRequest.getEndTime()).getTime());
					statement.setString(preparedStatementIndex, formattedDate);
				}
				else if (stringValue.startsWith(POLICY_VALUE_REF) && stringValue.endsWith(REF_CLOSE))
				{
					// configuration policy reference 
					setPolicyValueLookup(stringValue, type, preparedStatementIndex, policies, statement);
				}
				else if (stringValue.startsWith(FIELD_DEFINITION_REF) && stringValue.endsWith(REF_CLOSE))
				{
					// field definition reference
					setFieldDefinitionLookup(stringValue, type, preparedStatementIndex, fieldDefinition, statement, pushRequest);
				}
				else
				{
					// no special reference used, so set it as raw string value
					statement.setString(preparedStatementIndex, stringValue);
				}
			}
			else
        		throw new IllegalArgumentException("unsupported parameter value type: " + jsonValue.getValueType().toString());
			
		}
		
	}
	
	/**
	 * Numbers accept only "int", "long" or "double" as their type. intValue and longValue drop any
	 * fraction, so 2.9 typed "int" binds 2.
	 */
	private void setNumericTypeForPreparedStatementIndex(JsonNumber jsonNumber, String type, int index, PreparedStatement statement) throws SQLException
	{
		// straight forward: set the value, based on the specified type
		if (type.equals("int"))
			statement.setInt(index, jsonNumber.intValue());
		else if (type.equals("long"))
			statement.setLong(index, jsonNumber.longValue());
		else if (type.equals("double"))
			statement.setDouble(index, jsonNumber.doubleValue());
		else
			throw new IllegalArgumentException("Unrecognized type: " + type);
	}
	
	// ===========================================================================================
	
	private void setPolicyValueLookup(String policyKey, String type, int index, Map<String,ConfigValueInfo> policies, PreparedStatement statement) throws NumberFormatException, SQLException
	{
		// strip the prefix and suffix tags from the policy key
		String key = policyKey.substring(POLICY_VALUE_REF.length());
		// Strips the 2-character prefix and 1-character suffix, then trims. For example, "${
		// MAX_ROWS }" looks up "MAX_ROWS".
		key = key.substring(0, key.length() - REF_CLOSE.length()).trim();
		
		// An unknown key throws instead of binding null. Numeric types parse the config string, so
		// a non-numeric value throws NumberFormatException.
		ConfigValueInfo policyValue = policies.get(key);
		if (null != policyValue)
		{
		  if (type.equals("int"))
		    statement.setInt(index, Integer.parseInt(policyValue.getConfigValue()));
		  else if (type.equals("long"))
		    statement.setLong(index, Long.parseLong(policyValue.getConfigValue()));
		  else if (type.equals("double"))
		    statement.setDouble(index, Double.parseDouble(policyValue.getConfigValue()));
		  else if (type.equals("string"))
		    statement.setString(index, policyValue.getConfigValue());
		  else
			throw new IllegalArgumentException("Unrecognized type: " + type);
		}
		else
	      throw new IllegalArgumentException("Unrecognized policy value: " + key);
	}
	
	private void setFieldDefinitionLookup(String definitionKey,
			                              String type,
			                              int index,
			                              DataFieldDefinition fieldDefinition,
			                              PreparedStatement statement,
			                              PushRequest pushRequest) throws SQLException
	{	
		if (null == pushRequest)
			throw new IllegalArgumentException("pushRequest cannot be null");

		System.out.println("Request Start: " + pushRequest.getStartTime());
		System.out.println("Request End  : " + pushRequest.getEndTime());

		
		// strip the prefix and suffix tags from the field definition key
		String key = definitionKey.substring(FIELD_DEFINITION_REF.length());
		key = key.substring(0, key.length() - REF_CLOSE.length()).trim();
		
		if (key.equals("last_pushed_end_ms"))
		{
		  statement.setLong(index, 0L);
		  return;
		}
		
		throw new RuntimeException("statement requires a value to be inserted for: " + definitionKey 
				+ ", at the index: " + index + ", for query: " + fieldDefinition.getApiName());
	}
	
	// Wraps a value in single quotes for use as an SQL literal, doubling any embedded quotes
	private static String toSqlLiteral(Object value)
	{
		// For example, O'Brien becomes 'O''Brien', and a null value becomes 'null'. IDs are always
		// quoted, so they compare as strings in the IN lists.
		return "\'" + String.valueOf(value).replace("\'", "\'\'") + "\'";
	}
	
	/**
	 * Replaces every "%{ADA_CODES=field}" with " field IN ('a','b') ", or with " 1 = 1 " when the
	 * list is null or empty. The field name is the text up to the first "}" and is inserted as
	 * written. For example, "WHERE %{ADA_CODES=c.code} AND x" becomes "WHERE  c.code IN ('7','9')
	 * AND x".
	 */
	private String checkSQLForADATokens(String sql, DataFieldDefinitionSQLBased definition)
	{
		String newSQL = sql;
		
		// Is there a token for ADA codes
		while (sql.contains(ADA_CODE_LIST_TOKEN_START))
		{
			// extract the actual fieldname within the token
			int tokenStart = sql.indexOf(ADA_CODE_LIST_TOKEN_START);
			int tokenStop = sql.indexOf("}", tokenStart);
			
			String adaFieldName = sql.substring(tokenStart + ADA_CODE_LIST_TOKEN_START.length(), tokenStop - "}".length() + 1);
			
			// start building the new sql, without the token
			newSQL = sql.substring(0, tokenStart);
			
			// deal with null or empty ada code lists
			if(definition.getAdaCodes() == null || definition.getAdaCodes().size() <= 0) 
			{
				newSQL += " 1 = 1 ";   // when the list is missing or empty, any row should be accepted
			}
			else
			{
				// get the individual codes
				List<String> adaIndividualCodes = new ArrayList<String>();
				for(int i = 0; i < definition.getAdaCodes().size(); i++) 
				{
					ADACodeContainer adaCodesCurrent = definition.getAdaCodes().get(i);
					adaIndividualCodes.add(toSqlLiteral(adaCodesCurrent.getAdaCodeID()));
				}
				
				if (adaIndividualCodes.size() > 0) 
				{
					// create the comma delimited list for the sql query
					String commaDelimitedList = String.join(",", adaIndividualCodes);
					
					newSQL += " " + adaFieldName + " IN (" + commaDelimitedList + ") ";
				} 
				else 
				{
					// treat this like an empty list and accept any row
					newSQL += " 1 = 1 ";
				}
			}
			
			// tag on the rest of the original sql
			newSQL += sql.substring(tokenStop + "}".length());
			// The next pass searches the expanded text. Each pass removes one token, so the loop
			// ends once none remain. A token with no closing "}" makes indexOf return -1, and
			// substring then throws.
			sql = newSQL;
		} // end while loop
			
		// With no token present, the loop never runs and the input comes back unchanged.
		return newSQL;
	}
	
	/**
	 * Same expansion as for ADA codes, using provider numbers. Null entries in the list are
	 * skipped.
	 */
	private String checkSQLForProviderTokens(String sql, DataFieldDefinitionSQLBased definition)
	{
		String newSQL = sql;
		
		// Is there a token for providers
		while (sql.contains(PROVIDER_NAME_LIST_TOKEN_START))
		{
			// extract the actual fieldname within the token
			int tokenStart = sql.indexOf(PROVIDER_NAME_LIST_TOKEN_START);
			int tokenStop = sql.indexOf("}", tokenStart);
			String rawProviderFieldName = sql.substring(tokenStart + PROVIDER_NAME_LIST_TOKEN_START.length(), tokenStop - "}".length() + 1);
			
			// start building the new sql, without the token
			newSQL = sql.substring(0, tokenStart);
			
			// deal with null or empty provider lists
			if(definition.getProviders() == null || definition.getProviders().size() <= 0) 
			{
				newSQL += " 1 = 1 ";   // when the list is missing or empty, any row should be accepted
			}
			else
			{
				// get the individual provider numbers
				List<String> providerIDs = new ArrayList<String>();
				
				for (ProviderContainer provider : definition.getProviders())
				{
					if(provider != null)
					{
						providerIDs.add(toSqlLiteral(provider.getProviderNum()));
					}
				}
				
				String commaDelimitedList = String.join(",", providerIDs);
				newSQL += " " + rawProviderFieldName + " IN (" + commaDelimitedList + ") "; 
			}
			
			// tag on the rest of the original sql
			newSQL += sql.substring(tokenStop + "}".length());
			sql = newSQL;
		} // end while loop
			
		return newSQL;
	}
	
	/**
	 * Same expansion for "%{PAYMENT_TYPES=field}", using payment type IDs. Null entries are
	 * skipped.
	 */
	private String checkSQLForPaymentTypeTokens(String sql, DataFieldDefinitionSQLBased definition)
	{
		String newSQL = sql;
		
		// Is there a token for payment types
		while (sql.contains(PAYMENT_TYPE_LIST_TOKEN_START))
		{
			// extract the actual fieldname within the token
			int tokenStart = sql.indexOf(PAYMENT_TYPE_LIST_TOKEN_START);
			int tokenStop = sql.indexOf("}", tokenStart);
			String rawPaymentTypeFieldName = sql.substring(tokenStart + PAYMENT_TYPE_LIST_TOKEN_START.length(), tokenStop - "}".length() + 1);
			
			// start building the new sql, without the token
			newSQL = sql.substring(0, tokenStart);
			
			// deal with null or empty payment type lists
			if(definition.getPaymentTypes() == null || definition.getPaymentTypes().size() <= 0) 
			{
				newSQL += " 1 = 1 ";   // when the list is missing or empty, any row should be accepted
			}
			else
			{
				// get the individual payment type ids
				List<String> paymentTypes = new ArrayList<String>();
				
				for (PaymentTypeContainer paymentType : definition.getPaymentTypes())
				{
					if(paymentType != null)
					{
						paymentTypes.add(toSqlLiteral(paymentType.getPaymentTypeID()));
					}
				}
				
				String commaDelimitedList = String.join(",", paymentTypes);
				newSQL += " " + rawPaymentTypeFieldName + " IN (" + commaDelimitedList + ") "; 
			}
			
			// tag on the rest of the original sql
			newSQL += sql.substring(tokenStop + "}".length());
			sql = newSQL;
		} // end while loop
			
		return newSQL;	
	}
	
	/**
	 * Same expansion for "%{ADJUSTMENT_TYPES=field}", using adjustment type IDs. Null entries are
	 * skipped.
	 */
	private String checkSQLForAdjustmentTypeTokens(String sql, DataFieldDefinitionSQLBased definition)
	{
		String newSQL = sql;
	
		// Is there a token for adjustment types
		while (sql.contains(ADJUSTMENT_TYPE_LIST_TOKEN_START))
		{
			// extract the actual fieldname within the token
			int tokenStart = sql.indexOf(ADJUSTMENT_TYPE_LIST_TOKEN_START);
			int tokenStop = sql.indexOf("}", tokenStart);
			String rawAdjustmentTypeFieldName = sql.substring(tokenStart + ADJUSTMENT_TYPE_LIST_TOKEN_START.length(), tokenStop - "}".length() + 1);
		
			// start building the new sql, without the token
			newSQL = sql.substring(0, tokenStart);
			
			// deal with null or empty adjustment type lists
			if(definition.getAdjustmentTypes() == null || definition.getAdjustmentTypes().size() <= 0) 
			{
				newSQL += " 1 = 1 ";   // when the list is missing or empty, any row should be accepted
			}
			else
			{
				// get the individual adjustment type ids
				List<String> adjustmentTypes = new ArrayList<String>();
				
				for (AdjustmentTypeContainer adjustmentType : definition.getAdjustmentTypes())
				{
					if(adjustmentType != null)
					{
						adjustmentTypes.add(toSqlLiteral(adjustmentType.getAdjustmentTypeID()));
					}
				}
				
				String commaDelimitedList = String.join(",", adjustmentTypes);
				newSQL += " " + rawAdjustmentTypeFieldName + " IN (" + commaDelimitedList + ") "; 
			}
			
			// tag on the rest of the original sql
			newSQL += sql.substring(tokenStop + "}".length());
			sql = newSQL;
		} // end while loop	
		
		return newSQL;
	}
	
	/**
	 * Same expansion for "%{TRANSACTION_TYPES=field}", using transaction type IDs. Null entries
	 * are skipped.
	 */
	private String checkSQLForTransactionTypeTokens(String sql, DataFieldDefinitionSQLBased definition)
	{
		String newSQL = sql;
		
		// Is there a token for transaction types
		while (sql.contains(TRANSACTION_TYPE_LIST_TOKEN_START))
		{
			// extract the actual fieldname within the token
			int tokenStart = sql.indexOf(TRANSACTION_TYPE_LIST_TOKEN_START);
			int tokenStop = sql.indexOf("}", tokenStart);
			String rawTransactionTypeFieldName = sql.substring(tokenStart + TRANSACTION_TYPE_LIST_TOKEN_START.length(), tokenStop - "}".length() + 1);
			
			// start building the new sql, without the token
			newSQL = sql.substring(0, tokenStart);
			
			// deal with null or empty transaction type lists
			if(definition.getTransactionTypes() == null || definition.getTransactionTypes().size() <= 0) 
			{
				newSQL += " 1 = 1 ";   // when the list is missing or empty, any row should be accepted
			}
			else
			{
				// get the individual transaction type ids
				List<String> transactionTypes = new ArrayList<String>();
				
				for (TransactionTypeContainer transactionType : definition.getTransactionTypes())
				{
					if(transactionType != null)
					{
						transactionTypes.add(toSqlLiteral(transactionType.getTransactionTypeID()));
					}
				}
				
				String commaDelimitedList = String.join(",", transactionTypes);
				newSQL += " " + rawTransactionTypeFieldName + " IN (" + commaDelimitedList + ") "; 
			}
			
			// tag on the rest of the original sql
			newSQL += sql.substring(tokenStop + "}".length());
			sql = newSQL;
			
		} // end while loop
			
		return newSQL;
	}

	// ===========================================================================================
	// Values that are important potentially to all extraction engines
	
	public static final String QUICKBOOKS_ACCOUNT_COLUMN_NAME = "quickBooksAccount";
	
	protected static final String DESCRIPTION = "description";
	
	public static final String QUICKBOOKS_ACCOUNT_ID = "quickBooksAccountId";
	
	// ===========================================================================================

	@Override
	public ADACodeListContainer convertResultsToADACodeList(ResultSet resultSet)
	{
		ADACodeListContainer adaCodeList = new ADACodeListContainer();
		
		try
		{
		  while (resultSet.next())
		  {
			// clinic_ada_code_id is the ID that checkSQLForADATokens later quotes into ADA IN
			// lists. Every query read here must return the adaCode, description and
			// clinic_ada_code_id columns.
			ADACodeContainer code = new ADACodeContainer(resultSet.getString("adaCode"));
			code.setDescription(resultSet.getString(DESCRIPTION));
			code.setAdaCodeID(resultSet.getString("clinic_ada_code_id"));
			adaCodeList.add(code);
		  }
		  return adaCodeList;
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Failed to extract ada codes from result set", ex);
		}
	}
	
	/**
	 * Reads every remaining row. A missing column or a database error is rethrown as a
	 * RuntimeException.
	 */
	@Override
	public ProviderListContainer convertResultsToProviderList(ResultSet resultSet)
	{
		ProviderListContainer providerList = new ProviderListContainer();
		
		try
		{
		  while (resultSet.next())
		  {
			ProviderContainer provider = new ProviderContainer();
			provider.setFirstName(resultSet.getString("firstName"));
			provider.setLastName(resultSet.getString("lastName"));
			provider.setMiddleInitial(resultSet.getString("middleInitial"));
			provider.setSuffix(resultSet.getString("suffix"));
			// provNum is the value quoted into provider IN lists.
			provider.setProviderNum(resultSet.getString("provNum"));
			providerList.add(provider);
		  }
		  return providerList;
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Failed to extract provider names from result set", ex);
		}
	}
	
	@Override
	public PaymentTypeListContainer convertResultsToPaymentTypeList(ResultSet resultSet)
	{
		PaymentTypeListContainer paymentTypeList = new PaymentTypeListContainer();
		
		try
		{
		  while (resultSet.next())
		  {
			PaymentTypeContainer paymentType = new PaymentTypeContainer();
			paymentType.setDisplayName(resultSet.getString("display_name"));
			// payment_type_id is the value quoted into payment type IN lists.
			paymentType.setPaymentTypeID(resultSet.getString("payment_type_id"));
			paymentTypeList.add(paymentType);
		  }
		  return paymentTypeList;
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Failed to extract payment type from result set", ex);
		}
	}
	
	@Override
	public AdjustmentTypeListContainer convertResultsToAdjustmentTypeList(ResultSet resultSet)
	{
		AdjustmentTypeListContainer adjustmentTypeList = new AdjustmentTypeListContainer();
		
		try
		{
		  while (resultSet.next())
		  {
			AdjustmentTypeContainer adjustmentType = new AdjustmentTypeContainer();
			adjustmentType.setDisplayName(resultSet.getString("display_name"));
			adjustmentType.setAdjustmentTypeID(resultSet.getString("adjustment_type_id"));
			adjustmentTypeList.add(adjustmentType);
		  }
		  return adjustmentTypeList;
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Failed to extract adjustment type from result set", ex);
		}
	}
	
	@Override
	public TransactionTypeListContainer convertResultsToTransactionTypeList(ResultSet resultSet)
	{
		TransactionTypeListContainer transactionTypeList = new TransactionTypeListContainer();
		
		try
		{
		  while (resultSet.next())
		  {
			TransactionTypeContainer transactionType = new TransactionTypeContainer();
			transactionType.setDisplayName(resultSet.getString("display_name"));
			transactionType.setTransactionTypeID(resultSet.getString("transaction_type_id"));
			transactionTypeList.add(transactionType);
		  }
		  return transactionTypeList;
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Failed to extract transaction type from result set", ex);
		}
	}
	
	@Override
	public QuickBooksAccountListContainer convertResultsToQuickBooksAccountList(ResultSet resultSet) 
	{
		QuickBooksAccountListContainer quickBooksAccountContainers = new QuickBooksAccountListContainer();
		
		try
		{
		  while (resultSet.next())
		  {
			// Column names come from the shared constants, so the query must return columns named
			// quickBooksAccount, description and quickBooksAccountId.
			QuickBooksAccountContainer account = new QuickBooksAccountContainer(resultSet.getString(QUICKBOOKS_ACCOUNT_COLUMN_NAME));
			account.setDescription(resultSet.getString(DESCRIPTION));
			account.setQuickBooksAccountID(resultSet.getString(QUICKBOOKS_ACCOUNT_ID));
			quickBooksAccountContainers.add(account);
		  }
		  return quickBooksAccountContainers;
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Failed to extract quickbooks accounts codes from result set", ex);
		}
	}
}

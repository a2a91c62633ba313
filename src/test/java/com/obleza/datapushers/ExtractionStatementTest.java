/*
 * Checks how the MySQL engine's createExtractionStatement turns a field's JSON SQL config into a
 * prepared statement. Each test builds a definition, prepares it against one fixed request and the
 * two policy values in POLICIES, and then compares either the statement's SQL text with its values
 * filled in or the message of the exception thrown. One connection is opened before all tests and
 * closed after them. Statements are only prepared, never executed, so the tests can share that
 * connection.
 */
package com.obleza.datapushers;

import static com.obleza.datapushers.PusherHarness.JANUARY_END;
import static com.obleza.datapushers.PusherHarness.JANUARY_START;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obleza.datapushers.containers.ConfigValueInfo;
import com.obleza.datapushers.containers.PushRequest;
import com.obleza.datapushers.mysql.DataFieldDefinitionMySQL;
import com.obleza.datapushers.mysql.DataFieldExtractionEngineMySQL;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.json.Json;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DataFieldExtractionEngineMySQL.createExtractionStatement against MariaDB; the 5.1 driver's
 * statement text shows the SQL with its bound values.
 */
class ExtractionStatementTest
{
	/**
	 * A ${name} parameter takes the named policy's value string, so ${clinic_id} bound as int
	 * gives 7, and the lookup ignores spaces inside the braces, as ${ owner } shows.
	 */
	private static final Map<String, ConfigValueInfo> POLICIES = Map.of("clinic_id", new ConfigValueInfo(501, "7"), "owner", new ConfigValueInfo(502, "Ann"));

	private static Connection connection;

	@BeforeAll
	static void connect() throws Exception
	{
		connection = PusherHarness.database();
	}

	@AfterAll
	static void disconnect() throws Exception
	{
		connection.close();
	}

	@Test
	void numbersBindByTheirType()
	{
		// The int parameter 2.9 binds as 2, so the fraction is dropped; a long beyond the int
		// range keeps all its digits, and the double stays 1.5.
		assertEquals("SELECT 2, 12345678901, 1.5", sql("{'sql': 'SELECT ?, ?, ?', 'parameters': [{'type': 'int', 'value': 2.9}, {'type': 'long', 'value': 12345678901}, {'type': 'double', 'value': 1.5}]}"));
		// float is not among the types accepted, so it is refused with an IllegalArgumentException
		// naming it.
		assertMessage(IllegalArgumentException.class, "Unrecognized type: float", "{'sql': 'SELECT ?', 'parameters': [{'type': 'float', 'value': 1}]}");
	}

	@Test
	void timesBindAsMillisecondsOrSqlDateTimesAndOtherStringsAsThemselves()
	{
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		// The expected date-time text is formatted in the JVM's default zone, so the engine must
		// format request times in that zone too, and the test passes whatever the machine's zone
		// is.
		String start = LocalDateTime.ofInstant(Instant.ofEpochMilli(JANUARY_START), ZoneId.systemDefault()).format(format);
		String end = LocalDateTime.ofInstant(Instant.ofEpochMilli(JANUARY_END), ZoneId.systemDefault()).format(format);
		// START_TIME and END_TIME bound as long give the request's epoch milliseconds, the
		// SQLDATETIME forms give quoted yyyy-MM-dd HH:mm:ss text, and a plain string is bound with
		// its surrounding spaces trimmed.
		assertEquals("SELECT " + JANUARY_START + ", " + JANUARY_END + ", '" + start + "', '" + end + "', 'plain'",
				sql("{'sql': 'SELECT ?, ?, ?, ?, ?', 'parameters': [{'type': 'long', 'value': '${START_TIME}'}, {'type': 'long', 'value': '${END_TIME}'},"
						+ " {'type': 'string', 'value': '${START_SQLDATETIME}'}, {'type': 'string', 'value': '${END_SQLDATETIME}'}, {'type': 'string', 'value': ' plain '}]}"));
	}

	@Test
	void policiesBindByTypeAndAnUnknownOneIsRefused()
	{
		assertEquals("SELECT 7, 'Ann'", sql("{'sql': 'SELECT ?, ?', 'parameters': [{'type': 'int', 'value': '${clinic_id}'}, {'type': 'string', 'value': '${ owner }'}]}"));
		// A ${...} name absent from the policies is refused rather than bound as null.
		assertMessage(IllegalArgumentException.class, "Unrecognized policy value: missing", "{'sql': 'SELECT ?', 'parameters': [{'type': 'int', 'value': '${missing}'}]}");
	}

	@Test
	void lastPushedEndBindsZeroAndOtherFieldDefinitionNamesAreRefused()
	{
		// A definition that was never pushed binds 0 for last_pushed_end_ms.
		assertEquals("SELECT 0", sql("{'sql': 'SELECT ?', 'parameters': [{'type': 'long', 'value': '$fielddef{last_pushed_end_ms}'}]}"));
		// Any other $fielddef name throws a RuntimeException whose message names the whole token.
		assertMessage(RuntimeException.class, "statement requires a value to be inserted for: $fielddef{other}",
				"{'sql': 'SELECT ?', 'parameters': [{'type': 'long', 'value': '$fielddef{other}'}]}");
	}

	@Test
	void valueNeitherNumberNorStringAndConfigThatIsNotJsonAreRefused()
	{
		// A JSON boolean is neither number nor string, so it is refused, and the message carries
		// the JSON value type.
		assertMessage(IllegalArgumentException.class, "unsupported parameter value type: TRUE", "{'sql': 'SELECT ?', 'parameters': [{'type': 'int', 'value': true}]}");
		// Config that does not start with a brace passes through sql unchanged and fails JSON
		// parsing; the message quotes the offending text.
		assertMessage(RuntimeException.class, "Problem string: SELECT 1 -- not json", "SELECT 1 -- not json");
	}

	@Test
	void listTokensExpandToInListsOrAcceptEveryRowWhenEmpty()
	{
		DataFieldDefinitionMySQL definition = new DataFieldDefinitionMySQL();
		// One provider number contains a single quote, so the IN list below has to escape it.
		definition.getProviders().fromJsonArray(Json.createReader(new StringReader("[{\"provider_num\": \"O'Brien\"}, {\"provider_num\": \"DOC1\"}]")).readArray());
		definition.setSqlConfigJson("{\"sql\": \"SELECT 1 FROM providers WHERE %{PROVIDERS=prov_num} AND %{ADA_CODES=code}\"}");
		// %{PROVIDERS=prov_num} becomes an IN list of the provider numbers with the quote doubled,
		// while %{ADA_CODES=code} with no codes set becomes 1 = 1, accepting every row; the spaces
		// around each replacement belong to the expected text.
		assertEquals("SELECT 1 FROM providers WHERE  prov_num IN ('O''Brien','DOC1')  AND  1 = 1 ", statementSql(definition));
	}

	private static String sql(String config)
	{
		DataFieldDefinitionMySQL definition = new DataFieldDefinitionMySQL();
		// Test configs use single quotes for readability and turn them into double quotes only
		// when the text looks like a JSON object, so the not-JSON case keeps its own text.
		definition.setSqlConfigJson(config.startsWith("{") ? config.replace('\'', '"') : config);
		return statementSql(definition);
	}

	private static String statementSql(DataFieldDefinitionMySQL definition)
	{
		PushRequest request = new PushRequest();
		request.setStartTime(JANUARY_START);
		request.setEndTime(JANUARY_END);
		PreparedStatement statement = new DataFieldExtractionEngineMySQL().createExtractionStatement(definition, POLICIES, connection, request);
		// The driver's toString puts a prefix ending in ': ' before the SQL, and everything after
		// that prefix is the SQL with the bound values filled in.
		return statement.toString().substring(statement.toString().indexOf(": ") + 2);
	}

	private static void assertMessage(Class<? extends RuntimeException> type, String message, String config)
	{
		RuntimeException refused = assertThrows(type, () -> sql(config));
		// contains rather than equals lets the message wrap the expected text in more detail; the
		// full message is printed when the check fails.
		assertTrue(refused.getMessage().contains(message), refused.getMessage());
	}
}

/*
 * Checks that each reference-list request sent to the pusher comes back to the server as exactly
 * the rows of the practice database. One pusher, started once for the class on the example data,
 * serves every parameterized case. Each case builds its expected list by running the given SQL
 * directly and naming the result columns in order. A separate test gives the data source a broken
 * provider query and checks that the error is logged and no provider list is stored.
 */
package com.obleza.datapushers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ReferenceListTest
{
	/**
	 * Shared by all parameterized cases and closed once after them in stopPusher.
	 */
	private static PusherHarness harness;

	@BeforeAll
	static void startPusher() throws Exception
	{
		PusherHarness.loadPracticeDatabase();
		harness = PusherHarness.started(PusherHarness.exampleData());
	}

	@AfterAll
	static void stopPusher() throws Exception
	{
		harness.close();
	}

	/**
	 * Each list the stand-in receives equals the database rows; the SQL reads the columns in the
	 * order of the item's JSON names.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"PushADACodeList|StoreADACodeListByAccountDatasource|ada_code_list|ada_code description ada_code_id|SELECT ada_code, description, clinic_ada_code_id FROM ada_codes ORDER BY clinic_ada_code_id",
		"PushProviderList|StoreProviderListByAccountDatasource|provider_list|first_name last_name middle_initial suffix provider_num|SELECT first_name, last_name, middle_initial, suffix, prov_num FROM providers ORDER BY prov_num",
		"PushPaymentTypeList|StorePaymentTypeListByAccountDatasource|payment_type_list|display_name payment_type_id|SELECT display_name, payment_type_id FROM payment_types ORDER BY payment_type_id",
		"PushAdjustmentTypeList|StoreAdjustmentTypeListByAccountDatasource|adjustment_type_list|display_name adjustment_type_id|SELECT display_name, adjustment_type_id FROM adjustment_types ORDER BY adjustment_type_id",
		"PushTransactionTypeList|StoreTransactionTypeListByAccountDatasource|transaction_type_list|display_name transaction_type_id|SELECT display_name, transaction_type_id FROM transaction_types ORDER BY transaction_type_id",
		"PushQuickBooksAccountList|StoreQuickBooksAccountListByAccountDatasource|quickbooks_account_list|quickbooks_account description quickbooks_account_id|SELECT quickbooks_account, description, quickbooks_account_id FROM ada_codes ORDER BY clinic_ada_code_id",
	})
	void listReceivedEqualsTheDatabaseRows(String operation, String storeOperation, String listName, String itemNames, String sql) throws Exception
	{
		// List requests carry an empty payload; the pusher runs its own query and stores the
		// result.
		harness.send(operation, Json.createObjectBuilder().build());
		JsonArrayBuilder rows = Json.createArrayBuilder();
		try (Connection connection = PusherHarness.database(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql))
		{
			while (result.next())
			{
				JsonObjectBuilder item = Json.createObjectBuilder();
				// Column i+1 takes the i-th word of itemNames as its name, so the SQL's column
				// order must match that list.
				String[] names = itemNames.split(" ");
				for (int i = 0; i < names.length; i++)
				{
					// A SQL NULL becomes a JSON null and every other value a JSON string, so the
					// expected list holds strings even for numeric columns.
					if (result.getString(i + 1) == null)
					{
						item.addNull(names[i]);
					}
					else
					{
						item.add(names[i], result.getString(i + 1));
					}
				}
				rows.add(item);
			}
		}
		// Only the store message for data source id 11 counts; JsonArray equality compares items
		// in order, so the rows must come in the ORDER BY order.
		assertEquals(rows.build(), harness.awaitReceived(storeOperation, payload -> payload.getInt("data_source_id") == 11).getJsonArray(listName));
	}

	@Test
	void failingListQueryIsLoggedAndUploadsNothing() throws Exception
	{
		// A separate pusher with its own broken available_providers_query, so the shared one keeps
		// serving the other cases.
		try (PusherHarness broken = PusherHarness.started(PusherHarness.exampleData(dataSource -> dataSource.add("available_providers_query", "SELEC nonsense"))))
		{
			broken.send("PushProviderList", Json.createObjectBuilder().build());
			broken.awaitLog("Error is on retrieving provider list SQL=SELEC nonsense");
			// The pause gives a late upload time to appear before checking that no provider list
			// was stored.
			Thread.sleep(500);
			assertTrue(broken.received("StoreProviderListByAccountDatasource").isEmpty());
		}
	}
}

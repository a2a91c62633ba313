/*
 * Asks the server over signed HTTPS requests which account data sources serve this pusher's
 * provider, then which metric data fields each one needs, and turns the answers into containers
 * and field definitions. doGetAccountDataSourcesForDataSource returns the containers keyed by data
 * source ID, and that map is then passed to doGetFieldNamesForNeededValuesFromServer, which adds
 * field definitions to the containers in place. Both run on the caller's thread and throw a
 * RuntimeException at the first non-Success result, with no retry.
 */
package com.obleza.datapushers;

import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;
import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.containers.PushRequest;
import com.obleza.datapushers.core.DataPusherMessageUtils;
import com.myblueiq.communication.BlueClientHTTPCommunication;
import com.myblueiq.communication.messages.BlueMessageServerResultToClient;
import com.myblueiq.communication.messages.BlueResultCode;
import com.myblueiq.communication.searchtools.Comparator;
import com.myblueiq.installedapps.InstalledAppLogger;
import com.myblueiq.utils.ValueExtractionUtilities;

import java.net.ConnectException;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * The NeededFieldValuesRetriever is a base class that provides utility
 * methods to facilitate the retrieval of metric field value definitions 
 * from a server 
 */
public class NeededFieldValuesRetriever {
	private DataPusher pusher;
	
	/**
	 * Instantiates a new NeededFieldValuesRetriever with the specified
	 * pusher as the source of configuration and settings
	 *
	 */
	public NeededFieldValuesRetriever(DataPusher pusher) {
		setPusher(pusher);
	}


	protected DataPusher getPusher() {
		return pusher;
	}

	protected void setPusher(DataPusher pusher) {
		if (pusher == null) {
			throw new IllegalArgumentException("pusher cannot be null");
		}
		
		this.pusher = pusher;
	}

	public Map<Long, AccountDataSourceInfoContainer>  doGetAccountDataSourcesForDataSource() throws ConnectException  {
		String botName = pusher.getConfigurationManager().getConfiguration().getBotName();
		String url = pusher.getConfigurationManager().getConfiguration().getServerHttpsURI().toString();
		
		// The account ID is the second underscore-separated token of the bot name, trimmed and
		// parsed, so a name such as abc_42 gives 42. A name with no underscore throws
		// ArrayIndexOutOfBoundsException, and a non-numeric token throws NumberFormatException.
		long accountID = Long.parseLong(botName.split("_")[1].trim());

		JsonObject payload = buildSearchAccountDataSourcesRequestPayload(accountID);
		String signingKey = pusher.getConfigurationManager().getConfiguration().getServerAuthKey();
		
		BlueMessageServerResultToClient response = BlueClientHTTPCommunication.sendMessage(url, "SearchAccountDataSources", payload, 
				botName, signingKey, InstalledAppLogger.getLogfile());

		if (response.getResultCode() != BlueResultCode.Success) {
			throw new RuntimeException(response.getOperationName()+" request to server failed with: "+response.getResultCode());
		}

		return DataPusherMessageUtils.parseADSContainersFromSearchResponse(response);
	}


	protected JsonObject buildSearchAccountDataSourcesRequestPayload(long accountID) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		
		JsonObjectBuilder criteriaBuilder = Json.createObjectBuilder();
		criteriaBuilder.add("field", "systemDataSource.providerEnum");
		// Matches on the provider enum written as [ENUM:<canonical class name>] followed by its
		// toString value.
		criteriaBuilder.add("value", "[ENUM:"+pusher.getSystemDataSourceProviderEnum().getClass().getCanonicalName()+"]"+pusher.getSystemDataSourceProviderEnum().toString());
		criteriaBuilder.add("comparator", Comparator.Equals.toString());
		
		builder.add("criteria", criteriaBuilder.build());
		builder.add("account_id", accountID);
		//for now, just fetch the first 500 that matches
		builder.add("page", 0);
		builder.add("page_size", 500);
		
		// These flags ask the server to include the available-value queries with each data source
		// in the search result.
		builder.add("is_include_available_ada_codes_query", true);
		builder.add("is_include_available_providers_query", true);
		builder.add("is_include_available_payment_types_query", true);
		builder.add("is_include_available_adjustment_types_query", true);
		builder.add("is_include_available_transaction_types_query", true);
		
		return builder.build();
	}

	
	/**
	 * One request per key; a failure on any data source throws and ends the loop, leaving
	 * containers handled before it already filled in.
	 */
	public void doGetFieldNamesForNeededValuesFromServer(Map<Long, AccountDataSourceInfoContainer> adsContainers, PushRequest pushRequest) throws ConnectException {
		String botName = pusher.getConfigurationManager().getConfiguration().getBotName();
		String signingKey = pusher.getConfigurationManager().getConfiguration().getServerAuthKey();
		
		for (Long accountDataSourceID : adsContainers.keySet()) {
			JsonObject payload = buildGetMetricDataFieldsForAccountDataSourceRequestPayload(accountDataSourceID);

			BlueMessageServerResultToClient response = BlueClientHTTPCommunication.sendMessage(pusher.getConfigurationManager().getConfiguration().getServerHttpsURI().toString(), 
					"GetMetricDataFieldsForAccountDataSource", payload, botName, signingKey, InstalledAppLogger.getLogfile());

			if (response.getResultCode() != BlueResultCode.Success) {
				throw new RuntimeException(response.getOperationName()+" request to server failed with: "+response.getResultCode());
			}

			handleGetMetricDataFieldsForAccountDataSourceResponse(response, adsContainers, pushRequest);
		}
	}
	
	
	protected JsonObject buildGetMetricDataFieldsForAccountDataSourceRequestPayload(Long accountDataSourceID) {
		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("data_source_id", accountDataSourceID);
		return payloadBuilder.build();
	}
	
	private void handleGetMetricDataFieldsForAccountDataSourceResponse(BlueMessageServerResultToClient response, Map<Long, AccountDataSourceInfoContainer> adsContainers, PushRequest pushRequest) {
		JsonObject payloadJson = response.getPayloadJson();
		JsonArray fieldsJsonArray = payloadJson.getJsonArray("fields");
		JsonObject accountDataSourceJson = payloadJson.getJsonObject("data_source");
		
		long accountDataSourceID = ValueExtractionUtilities.extractDatabaseIDValue(accountDataSourceJson, "data_source_id", true);
		// The response's own data_source_id selects the container, not the loop key, so that ID
		// must be a key of adsContainers or, when fields are returned, the first setAccountID call
		// throws a NullPointerException.
		AccountDataSourceInfoContainer container = adsContainers.get(accountDataSourceID);

		// Checked before any field is added, so a null request adds nothing, although the server
		// request has already been made by then.
		if (pushRequest == null) {
			throw new RuntimeException("pushRequest should not be null");
		}
		
		for (int i = 0; i < fieldsJsonArray.size(); i++) {
			JsonObject metricFormulaDataField = fieldsJsonArray.getJsonObject(i);
			// The pusher creates the instance, so each pusher can supply its own
			// DataFieldDefinition type; fromJson fills it, then the account and data source IDs
			// are overwritten from the container.
			DataFieldDefinition fieldDefinition = getPusher().makeDataFieldDefinitionInstance();
			
			fieldDefinition.fromJson(metricFormulaDataField);
			fieldDefinition.setAccountID(container.getAccountID());
			fieldDefinition.setAccountDataSourceID(container.getAccountDataSourceID());
		
			// only add the field definition into our source itself if it's listed in the push request
			// which is used to support partial pushes for individual formulas that don't need an 
			// entire subscription's worth of data; a request that lists no ids asks for every field
			if (pushRequest.getFormulaMemberIDs() == null || pushRequest.getFormulaMemberIDs().isEmpty() || 
					(pushRequest.getFormulaMemberIDs() != null && pushRequest.getFormulaMemberIDs().contains(fieldDefinition.getMetricFormulaMemberID()))) {
				// Appends without checking for an existing definition with the same member ID.
				container.getFieldDefinitions().add(fieldDefinition);
			}
		}
	}
}

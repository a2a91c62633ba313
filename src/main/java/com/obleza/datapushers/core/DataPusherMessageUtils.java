/*
 * Parses a server result message's data_sources array into account data source containers, keyed
 * by account data source ID. As each entry is read, its logging level is applied to the
 * installed-app logger.
 */
package com.obleza.datapushers.core;

import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;
import com.myblueiq.communication.messages.AbstractBlueMessage;
import com.myblueiq.communication.messages.BlueMessageServerResultToClient;
import com.myblueiq.installedapps.InstalledAppLogger;

import java.util.HashMap;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;

public class DataPusherMessageUtils
{
	public static Map<Long, AccountDataSourceInfoContainer> parseADSContainersFromSearchResponse(AbstractBlueMessage abstractMessage) 
	{
		// The cast throws ClassCastException when given any other message type.
		BlueMessageServerResultToClient message = (BlueMessageServerResultToClient)abstractMessage;
		
		Map<Long, AccountDataSourceInfoContainer> adsContainers = new HashMap<Long, AccountDataSourceInfoContainer>();
		
		JsonObject payload = message.getPayloadJson();
		JsonArray adsJsonArray = payload.getJsonArray("data_sources");
		// Without a data_sources array, the returned map is simply empty.
		if (adsJsonArray != null)
			for (int i = 0; i < adsJsonArray.size(); i++)
			{
    		  JsonObject curJsonADS = adsJsonArray.getJsonObject(i);
    		  AccountDataSourceInfoContainer curContainer = new AccountDataSourceInfoContainer();
    		  curContainer.fromJson(curJsonADS);
    		  // This runs once per entry, so the last entry's level is the one left in effect.
    		  InstalledAppLogger.setLoggingLevel(curContainer.getLoggingLevel());
    		  // An entry whose ID repeats replaces the earlier one.
    		  adsContainers.put(curContainer.getAccountDataSourceID(), curContainer);
			}
		
		return adsContainers;
	}
}

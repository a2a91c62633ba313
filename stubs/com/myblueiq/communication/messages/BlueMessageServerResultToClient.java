package com.myblueiq.communication.messages;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Stand-in for the missing com.myblueiq library: a message from the server, either the reply to a
 * request or a message the server starts itself. On the wire it is
 * {"message_id", "operation_name", "result_code", "payload"}.
 */
public class BlueMessageServerResultToClient extends AbstractBlueMessage
{
	private final String messageID;
	private final String operationName;
	private final BlueResultCode resultCode;
	private final JsonObject payloadJson;

	public BlueMessageServerResultToClient(String messageID, String operationName, BlueResultCode resultCode, JsonObject payloadJson)
	{
		this.messageID = messageID;
		this.operationName = operationName;
		this.resultCode = resultCode;
		this.payloadJson = payloadJson == null ? JsonObject.EMPTY_JSON_OBJECT : payloadJson;
	}

	public static BlueMessageServerResultToClient fromJson(JsonObject json)
	{
		return new BlueMessageServerResultToClient(json.getString("message_id", null), json.getString("operation_name", null),
				BlueResultCode.valueOf(json.getString("result_code", BlueResultCode.Success.name())),
				json.containsKey("payload") && !json.isNull("payload") ? json.getJsonObject("payload") : null);
	}

	public String getMessageID()
	{
		return messageID;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public BlueResultCode getResultCode()
	{
		return resultCode;
	}

	public JsonObject getPayloadJson()
	{
		return payloadJson;
	}

	@Override
	public String toJsonString()
	{
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (messageID != null)
		{
			builder.add("message_id", messageID);
		}
		if (operationName != null)
		{
			builder.add("operation_name", operationName);
		}
		builder.add("result_code", resultCode.name());
		builder.add("payload", payloadJson);
		return builder.build().toString();
	}
}

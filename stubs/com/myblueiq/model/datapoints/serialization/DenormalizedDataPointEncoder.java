package com.myblueiq.model.datapoints.serialization;

import com.myblueiq.model.datapoints.DenormalizedDataPoint;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Stand-in for the missing com.myblueiq library: writes a data point as
 * {"start_time", "end_time", "value"}.
 */
public class DenormalizedDataPointEncoder
{
	public JsonObject encode(DenormalizedDataPoint point)
	{
		return Json.createObjectBuilder()
				.add("start_time", point.getStartTime())
				.add("end_time", point.getEndTime())
				.add("value", point.getValue())
				.build();
	}
}

/*
 * Describes one push request from the server: a start and end time plus a list of metric formula
 * member IDs. fromJSON requires both times, passes them through setters that reject zero, and
 * replaces the ID list with the numeric IDs it finds. equals and hashCode compare the IDs as a
 * set, so order and repeats do not matter.
 */
package com.obleza.datapushers.containers;

import com.myblueiq.utils.PortableUtils;
import com.myblueiq.utils.ValueExtractionUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class PushRequest {

    private List<Long> formulaMemberIDs = new ArrayList<>();
    /**
     * Long.MIN_VALUE marks a time that has not been set, and the setters reject zero, so zero is
     * never stored as a time.
     */
    private long startTime = Long.MIN_VALUE;
    private long endTime = Long.MIN_VALUE;

    public PushRequest()
    {
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long newStart)
    {
        // A zero start throws here, whether it comes from a caller or from the server payload
        // through fromJSON.
        if (newStart == 0) throw new IllegalArgumentException("newStart should not be zero");
        startTime = newStart;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long newEnd)
    {
        if (newEnd == 0) throw new IllegalArgumentException("newEnd should not be zero");
        endTime = newEnd;
    }

    public List<Long> getFormulaMemberIDs() {
        return formulaMemberIDs;
    }

    /// Reads a push request sent by the server.
    public void fromJSON(JsonObject payload)
    {
        // extractLongValue returns a boxed Long, and null is checked before unboxing in the
        // setters below.
        Long startTimeParm = ValueExtractionUtilities.extractLongValue(payload, "start_time");
        Long endTimeParm = ValueExtractionUtilities.extractLongValue(payload, "end_time");
        if (startTimeParm == null)
        {
            throw new RuntimeException("Push Request received from the server has a null start time!  Cannot continue");
        }
        if (endTimeParm == null)
        {
            throw new RuntimeException("Push Request received from the server has a null end time!  Cannot continue");
        }
        // Runs only after both null checks; a payload time of 0 still fails here through the
        // setter's IllegalArgumentException.
        setStartTime(startTimeParm);
        setEndTime(endTimeParm);
        
        JsonValue rawFormulaMemberIDs = payload.get("metric_formula_member_ids");
        
        // A fresh list is assigned on every call, so IDs from an earlier call are dropped even
        // when the payload has no array.
        formulaMemberIDs = new ArrayList<>();
        if (rawFormulaMemberIDs != null && rawFormulaMemberIDs.getValueType() == JsonValue.ValueType.ARRAY)
        {
            JsonArray formulaMemberIDsJsonArray = ( JsonArray ) rawFormulaMemberIDs;
            for(int i = 0; i < formulaMemberIDsJsonArray.size(); i++ )
            {
                JsonValue rawCurrentIDObject = formulaMemberIDsJsonArray.get(i);
                // Entries that are not objects, or that lack a numeric metric_formula_member_id,
                // are skipped without error: [{"metric_formula_member_id":5},{"x":1},7] yields
                // [5].
                if (rawCurrentIDObject != null && rawCurrentIDObject.getValueType() == JsonValue.ValueType.OBJECT)
                {
                    JsonObject currentIDObject = ( JsonObject ) rawCurrentIDObject;
                    JsonValue rawCurrentIDValue = currentIDObject.get("metric_formula_member_id");
                    if (rawCurrentIDValue != null && rawCurrentIDValue.getValueType() == JsonValue.ValueType.NUMBER)
                    {
                        formulaMemberIDs.add(( ( JsonNumber ) rawCurrentIDValue ).longValue());
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints the times through convertUnixTimeToString and the IDs in list order, repeats
        // included.
        return "startTime=" +  PortableUtils.convertUnixTimeToString(startTime) +
                ", endTime=" + PortableUtils.convertUnixTimeToString(endTime) +
                ", mfmids=" + formulaMemberIDs;
    }

    @Override
    public boolean equals( Object o ) {
        // instanceof also accepts subclasses, so a subclass instance with the same values compares
        // equal.
        if (o == null || ! (o instanceof PushRequest)) return false;
        PushRequest other = (PushRequest) o;

        if (Long.compare(this.startTime, other.startTime) != 0) return false;
        if (Long.compare(this.endTime, other.endTime) != 0) return false;

        // Member IDs are compared ignoring order and duplicates.
        Set<Long> thisSet = new HashSet<Long>(this.formulaMemberIDs);
        // For example, IDs [1,2,2] and [2,1] give equal sets, so the two requests are equal when
        // their times match.
        Set<Long> otherSet = new HashSet<Long>(other.formulaMemberIDs);
        
        return thisSet.equals(otherSet);
    }

    @Override
    public int hashCode() {
        // Hashes the same values equals compares, with the member IDs as a set.
        return Objects.hash(startTime, endTime, new HashSet<Long>(formulaMemberIDs));
    }
}

// Stand-in for Google Fit's history client: sums the daily totals of the JSON file -Dgoogle.fit=FILE,
// {"2021-03-05": {"steps": 1234, "moveMinutes": 20}, ...}, days in the device's time zone. Unset or missing: no data.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
	HistoryClient() {
	}

	/** Today's total of the type, as a data set of its aggregate type; empty when the file has none for today. */
	public Task<DataSet> readDailyTotal(DataType dataType) {
		try {
			ZoneId zone = ZoneId.systemDefault();
			LocalDate today = LocalDate.now(zone);
			long start = dayStart(today, zone);
			return Tasks.forResult(sum(readDays(), dataType.getAggregateType(), start, dayStart(today.plusDays(1), zone), start));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	/** Sums each aggregated type over the request's range, in buckets of the request's length when it has one. */
	public Task<DataReadResponse> readData(DataReadRequest request) {
		try {
			JSONObject days = readDays();
			long start = request.getStartTime(TimeUnit.MILLISECONDS);
			long end = request.getEndTime(TimeUnit.MILLISECONDS);
			long length = request.getBucketDuration(TimeUnit.MILLISECONDS);
			List<Bucket> buckets = new ArrayList<>();
			List<DataSet> dataSets = new ArrayList<>();
			if (length > 0) {
				for (long from = start; from < end; from += length) {
					List<DataSet> bucketSets = new ArrayList<>();
					for (DataType type : request.getAggregatedDataTypes())
						bucketSets.add(sum(days, type, from, Math.min(from + length, end), start));
					buckets.add(new Bucket(bucketSets));
				}
			} else {
				for (DataType type : request.getAggregatedDataTypes())
					dataSets.add(sum(days, type, start, end, start));
			}
			return Tasks.forResult(new DataReadResponse(buckets, dataSets));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	/**
	 * Adds up the days that fall in [from, to). A day that began before the range start but reaches
	 * into it counts at the range start, so every day is counted in one bucket only.
	 */
	private static DataSet sum(JSONObject days, DataType type, long from, long to, long rangeStart) throws Exception {
		ZoneId zone = ZoneId.systemDefault();
		int total = 0;
		boolean found = false;
		for (Iterator<String> keys = days.keys(); keys.hasNext(); ) {
			String key = keys.next();
			LocalDate day = LocalDate.parse(key);
			long at = Math.max(dayStart(day, zone), rangeStart);
			JSONObject values = days.getJSONObject(key);
			if (dayStart(day.plusDays(1), zone) > rangeStart && at >= from && at < to && values.has(type.getFileKey())) {
				total += values.getInt(type.getFileKey());
				found = true;
			}
		}
		List<DataPoint> points = found ? Collections.singletonList(new DataPoint(type, total)) : Collections.emptyList();
		return new DataSet(points);
	}

	private static long dayStart(LocalDate day, ZoneId zone) {
		return day.atStartOfDay(zone).toInstant().toEpochMilli();
	}

	private static JSONObject readDays() throws Exception {
		String path = System.getProperty("google.fit");
		if (path == null || !new File(path).isFile()) return new JSONObject();
		return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}
}

// Stand-in for Google Fit's DataReadRequest: which types to total, over what time range, in what bucket length.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
	private final List<DataType> aggregatedDataTypes;
	private final long startMillis;
	private final long endMillis;
	private final long bucketMillis;

	private DataReadRequest(Builder builder) {
		aggregatedDataTypes = new ArrayList<>(builder.aggregatedDataTypes);
		startMillis = builder.startMillis;
		endMillis = builder.endMillis;
		bucketMillis = builder.bucketMillis;
	}

	public List<DataType> getAggregatedDataTypes() {
		return aggregatedDataTypes;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	/** 0 when the request has no buckets. */
	public long getBucketDuration(TimeUnit unit) {
		return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
	}

	public static class Builder {
		private final List<DataType> aggregatedDataTypes = new ArrayList<>();
		private long startMillis;
		private long endMillis;
		private long bucketMillis;

		/**
		 * The input type is ignored and only the output type is kept, where the real builder
		 * totals the input type's data.
		 */
		public Builder aggregate(DataType inputType, DataType outputType) {
			aggregatedDataTypes.add(outputType);
			return this;
		}

		public Builder setTimeRange(long start, long end, TimeUnit unit) {
			startMillis = unit.toMillis(start);
			endMillis = unit.toMillis(end);
			return this;
		}

		public Builder bucketByTime(int duration, TimeUnit unit) {
			bucketMillis = unit.toMillis(duration);
			return this;
		}

		/**
		 * Builds without checking the time range, where the real builder throws when no valid
		 * range was set.
		 */
		public DataReadRequest build() {
			return new DataReadRequest(this);
		}
	}
}

// Stand-in for Google Fit's DataType: step counts and move minutes, each read from its key in the -Dgoogle.fit file.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class DataType {
	public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("steps", Field.FIELD_STEPS, null);
	public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("steps", Field.FIELD_STEPS, AGGREGATE_STEP_COUNT_DELTA);
	public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("steps", Field.FIELD_STEPS, AGGREGATE_STEP_COUNT_DELTA);
	public static final DataType AGGREGATE_MOVE_MINUTES = new DataType("moveMinutes", Field.FIELD_DURATION, null);
	public static final DataType TYPE_MOVE_MINUTES = new DataType("moveMinutes", Field.FIELD_DURATION, AGGREGATE_MOVE_MINUTES);

	private final String fileKey;
	private final Field field;
	private final DataType aggregate;

	private DataType(String fileKey, Field field, DataType aggregate) {
		this.fileKey = fileKey;
		this.field = field;
		this.aggregate = aggregate == null ? this : aggregate;
	}

	public List<Field> getFields() {
		return Collections.singletonList(field);
	}

	/** The key of a day's object in the -Dgoogle.fit file that holds this type's total. */
	public String getFileKey() {
		return fileKey;
	}

	/** The type a daily total of this one comes back as. */
	public DataType getAggregateType() {
		return aggregate;
	}
}

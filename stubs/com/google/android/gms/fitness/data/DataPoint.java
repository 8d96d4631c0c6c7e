// Stand-in for Google Fit's DataPoint: a total of one data type, held in the type's one field.
package com.google.android.gms.fitness.data;

public final class DataPoint {
	private final DataType dataType;
	private final Value value;

	public DataPoint(DataType dataType, int value) {
		this.dataType = dataType;
		this.value = new Value(value);
	}

	public DataType getDataType() {
		return dataType;
	}

	public Value getValue(Field field) {
		if (!dataType.getFields().contains(field))
			throw new IllegalArgumentException(field + " is not a field of this data point");
		return value;
	}
}

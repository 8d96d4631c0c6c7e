// Stand-in for Google Fit's recording client: the data comes from the file, so a subscription always succeeds.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient {
	RecordingClient() {
	}

	public Task<Void> subscribe(DataType dataType) {
		return Tasks.forResult(null);
	}
}

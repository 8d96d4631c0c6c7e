// Stand-in for Google Fit's config client: disabling Fit for the account always succeeds.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {
	ConfigClient() {
	}

	public Task<Void> disableFit() {
		return Tasks.forResult(null);
	}
}

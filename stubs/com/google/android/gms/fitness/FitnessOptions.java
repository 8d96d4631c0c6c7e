// Stand-in for Google Fit's FitnessOptions: the Fit access the app asks sign-in for, granted as a whole.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.fitness.data.DataType;

public class FitnessOptions implements GoogleSignInOptionsExtension {
	public static final int ACCESS_READ = 0;

	private FitnessOptions() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder addDataType(DataType dataType, int accessType) {
			return this;
		}

		public FitnessOptions build() {
			return new FitnessOptions();
		}
	}
}

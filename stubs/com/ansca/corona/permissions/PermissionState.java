// Stand-in for the Corona engine (host program): a permission's state.
package com.ansca.corona.permissions;

public enum PermissionState {
	GRANTED, DENIED, MISSING
}

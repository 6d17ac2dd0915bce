/*
 * Loading, expanding and saving each have an in-progress value and outcome values; UNKNOWN belongs
 * to none of them.
 */
package com.soltazo.babysleep;

/**
 * The latest state of a playlist manager's work, kept by name in shared preferences.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}

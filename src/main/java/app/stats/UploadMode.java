/*
 * Two-value choice, upload_any or upload_max, with no behavior attached here.
 */
package app.stats;

public enum UploadMode {
	
	upload_any,
	upload_max;
	
}

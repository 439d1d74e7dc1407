package app.stats;

/**
 * Upload states, each carrying a fixed int from 0 to 3 in declaration order.
 */
public enum UploadStatus {
	
	upload_wait(0),
	upload_ing(1),
	upload_suc(2),
	upload_fail(3)
	;
	
	

	UploadStatus(int value){
		this.value=value;
	}
	
	public final int value;

	public int getValue() {
		return value;
	}
	
	
	
	
	
}

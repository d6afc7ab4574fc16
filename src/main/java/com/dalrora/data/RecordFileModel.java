/*
 * Gson maps only the data array here; the status fields in the reply are not kept by this class.
 */
package com.dalrora.data;

import java.util.List;

/**
 * RecordFile.php GetFileList 的回复（Gson）：{"statusCode": 0, "statusMsg": ..., "data": [...]}
 */
public class RecordFileModel {
	private List<RecordFileInfo> data;

	public List<RecordFileInfo> getData() {
		return data;
	}
}

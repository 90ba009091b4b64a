/*
 * Integer result codes shared by DownAtom and DownAtoms: zero means no result yet and the negative
 * values name the causes below, while DownAtom also returns HTTP status codes as results. getName
 * turns a code into a message shown to the user, falling back to the number in brackets, e.g.
 * "[404]". canOfferRetry selects the two network failures as worth another attempt.
 */
package com.zensanex.android;

class DownResult {
	static final int NOCAUSE = 0; // Zero is the rest value

	static final int CREATE_OUTPUT_FILE	= -1;
	static final int DOWNLOAD_NO_FILE_ACCESS = -2;
	static final int INVALID_URL		= -3;
	static final int NETWORK_ERROR		= -4;
	static final int READ_STREAM		= -5;
	static final int DISK_FULL			= -6;
	static final int RENAME_FILE		= -7;
	static final int CANCELLATION		= -8;
	static final int SUCCESS			= -9;
	static final int EXCEPTION			= -10;
	static final int PLEASE_RETRY		= -11;
	static final int NOTHING_TO_RESUME	= -12;

	static final String getName(int result) {
		switch(result) {
		case NOTHING_TO_RESUME: return "NOTHING_TO_RESUME";
		case PLEASE_RETRY: return "PLEASE_RETRY";

		case EXCEPTION: return "Internal error: EXCEPTION";
		case SUCCESS: return "SUCCESS";
		case CANCELLATION: return "Download cancelled";

		case RENAME_FILE: return "Internal error: RENAME_FILE";
		case DISK_FULL: return "Not enough storage";
		case READ_STREAM: return "Internet connection lost";
		case NETWORK_ERROR: return "No Internet connection";
		case INVALID_URL: return "Internal error: INVALID_URL";
		case DOWNLOAD_NO_FILE_ACCESS: return "No permission to access storage";
		case CREATE_OUTPUT_FILE: return "Cannot save the downloaded file";

		default:
			break;
		}
		return "[" + result + "]";
	}

	static final boolean canOfferRetry(int result) {
		switch(result) {
		case NETWORK_ERROR: return true;
		case READ_STREAM: return true;
		}
		return false;
	}
}

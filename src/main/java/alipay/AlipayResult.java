package alipay;

import java.util.Map;

/** The answer of an Alipay authorisation (AuthTask.authV2): status, and the codes inside its result text. */
public class AlipayResult {
	private String resultStatus;
	private String memo;
	private String resultCode;
	private String authCode;

	/** removeBrackets: the values inside the result text may be wrapped in quotes or braces. */
	public AlipayResult(Map<String, String> rawResult, boolean removeBrackets) {
		resultStatus = rawResult.get("resultStatus");
		String result = rawResult.get("result");
		memo = rawResult.get("memo");
		for (String pair : result.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String value = pair.substring(eq + 1);
			if (removeBrackets) {
				value = value.replaceAll("^[\"{]+|[\"}]+$", "");
			}
			if (pair.startsWith("result_code=")) {
				resultCode = value;
			} else if (pair.startsWith("auth_code=")) {
				authCode = value;
			}
		}
	}

	/** "9000" when the user authorised. */
	public String getResultStatus() {
		return resultStatus;
	}

	/** "200" when the authorisation succeeded. */
	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getMessage() {
		return memo;
	}
}

package config;

/**
 * The app's settings. Defaults are the values the code names; runs and tests point them at the
 * backend stand-in.
 */
public class ApiConfig {
	/** Server root, ending in "/": requests append "app/..." or "a/..." to it. */
	public static String baseUrl = "https://www.bus-service.example/transportationtrip/";
	/** The server's RSA public key (X.509, Base64) that encrypts each request's AES key. */
	public static String publicKey = "MIHfMA0GCSqGSIb3DQEBAQUAA4HNADCByQKBwQDCzk46/h9EtJSJ/L7UTGLzceF0i4VJXVdZ91SDHbb7Za5qB5YIirUkbzFsFmZ5ELo/HBNzYomT+4h9Uyu4HWkolPMLEgwB1l22kFaosKwq0f8RNykhF978nPuc0ksJShDt2djJqahnPrp3+8iqu6UNKY8UPJr8I85V5/3k/HKKJEb2soeuBm6FRvlJu9RRqhXBWayJpNlMrEicCzheFAd20Uw7MH4KTUNR0rMkzcHEgL3lVB+9PJCTv6u/d4cO//kCAwEAAQ==";
	public static String appType = "1";
	public static String appVersion = "1.0.0";
	/** The WeChat app id that payment requests are registered under. */
	public static String wxAppId = "";
	/** Bus-code SDK environment: 1 test, 2 production (picks the host of its web pages). */
	public static int env = 2;
	/** The card service's name for this app, and its keys: signing (SignUtil) and ID numbers (CryptUtil). */
	public static String issuer = "FLZ370801";
	public static String signKey = "flz-ykt-sign-key";
	public static String idKey = "0123456789abcdeffedcba9876543210";
	/** 16 characters: encrypts the ID number handed to the bus-code SDK (AES/CBC). */
	public static String aesKey = "flzbuscode2024ab";
}
